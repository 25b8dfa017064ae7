package fr.valbenor.stereoscope;

import static fr.valbenor.stereoscope.TestAlbums.album;
import static fr.valbenor.stereoscope.TestAlbums.app;
import static fr.valbenor.stereoscope.TestAlbums.jpeg;
import static fr.valbenor.stereoscope.TestAlbums.pair;
import static fr.valbenor.stereoscope.TestAlbums.start;
import static fr.valbenor.stereoscope.TestAlbums.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int EYE_L = Color.rgb(200, 40, 10);
	static final int EYE_R = Color.rgb(20, 90, 220);

	/** The viewer as the main screen's tap on picture `position` opens it, in stereo mode `mode`. */
	private FullScreen open(int mode, int position, String... files) throws Exception {
		app().stereoMode = mode;
		Stereoscope main = start(album(tmp.newFolder(), "A", files.length > 0 ? files : new String[] { "a.jps", "b.jps", "c.jps" }));
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridview);
		grid.performItemClick(null, position, position);
		FullScreen fs = Robolectric.buildActivity(FullScreen.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return fs;
	}

	private static Bitmap shown(FullScreen fs) {
		if (fs.theView instanceof ImageSwitcher) {
			// Robolectric's ViewAnimator shadow keeps its own displayed child, so the switcher's
			// next view is always its second one: the latest picture is there, or on the one shown
			ImageSwitcher sw = (ImageSwitcher) fs.theView;
			BitmapDrawable d = null;
			for (int i = 0; i < 2; i++) {
				ImageView iv = (ImageView) sw.getChildAt(i);
				if (iv.getDrawable() != null && (d == null || iv.getVisibility() == View.VISIBLE))
					d = (BitmapDrawable) iv.getDrawable();
			}
			return d.getBitmap();
		}
		return ((FullScreen.R3DImgTestView) fs.theView).bm;
	}

	private static int dubois(int[][] m, int row, int a, int b) {
		int v = (m[row][0] * Color.red(a) + m[row][1] * Color.green(a) + m[row][2] * Color.blue(a)
				+ m[row][3] * Color.red(b) + m[row][4] * Color.green(b) + m[row][5] * Color.blue(b)) / 10000;
		return Math.max(0, Math.min(255, v));
	}

	@Test
	public void duboisAnaglyphMixesBothEyesAndSwapExchangesThem() throws Exception {
		app().bSwapLR = false;
		FullScreen fs = open(stereoscopeapplication.STEREO_ANAGLYPH, 0);
		Bitmap out = fs.StereoMode_AnaglyphDubois(pair(4, 2, EYE_L, EYE_R));
		assertEquals(2, out.getWidth());
		int p = out.getPixel(0, 0);
		assertEquals(dubois(FullScreen.iDubois, 0, EYE_L, EYE_R), Color.red(p));
		assertEquals(dubois(FullScreen.iDubois, 1, EYE_L, EYE_R), Color.green(p));
		assertEquals(dubois(FullScreen.iDubois, 2, EYE_L, EYE_R), Color.blue(p));
		fs.bSwapLR = true;
		p = fs.StereoMode_AnaglyphDubois(pair(4, 2, EYE_L, EYE_R)).getPixel(1, 1);
		assertEquals(dubois(FullScreen.iDubois, 0, EYE_R, EYE_L), Color.red(p));
		assertEquals(dubois(FullScreen.iDubois, 1, EYE_R, EYE_L), Color.green(p));
		assertEquals(dubois(FullScreen.iDubois, 2, EYE_R, EYE_L), Color.blue(p));
	}

	@Test
	public void parallelPlacesEachEyeAfterItsMargins() throws Exception {
		Bitmap in = pair(8, 2, EYE_L, EYE_R);
		app().bSwapLR = false;
		assertSame(in, open(stereoscopeapplication.STEREO_PARALLEL, 0).StereoMode_Parallel(in));

		app()._nLeftMargin = 1;
		app()._nCenterMargin = 2;
		app()._nRightMargin = 3;
		app().bSwapLR = true;
		FullScreen fs = open(stereoscopeapplication.STEREO_PARALLEL, 0);
		Bitmap out = fs.StereoMode_Parallel(in);
		assertEquals(8 + 6, out.getWidth());
		assertEquals(0, out.getPixel(0, 0));
		assertEquals(EYE_R, out.getPixel(1, 0));
		assertEquals(EYE_L, out.getPixel(4 + 1 + 2, 0));
		fs.bSwapLR = false;
		out = fs.StereoMode_Parallel(in);
		assertEquals(EYE_L, out.getPixel(1, 1));
		assertEquals(EYE_R, out.getPixel(4 + 1 + 2, 1));
		assertEquals(0, out.getPixel(13, 1));
	}

	@Test
	public void flatAndInterlacedModesTakeTheRightRowsAndColumns() throws Exception {
		app().bSwapLR = false;
		FullScreen fs = open(stereoscopeapplication.STEREO_HINTERLACED, 0);
		Bitmap in = pair(8, 4, EYE_L, EYE_R);
		Bitmap flat = fs.StereoMode_2D(in);
		assertEquals(4, flat.getWidth());
		assertEquals(EYE_L, flat.getPixel(3, 3));

		Bitmap h = fs.StereoMode_HInterlaced(in);
		Bitmap v = fs.StereoMode_VInterlaced(in);
		assertEquals(4, h.getWidth());
		assertEquals(EYE_R, h.getPixel(1, 0));
		assertEquals(EYE_L, h.getPixel(1, 1));
		assertEquals(EYE_R, v.getPixel(0, 1));
		assertEquals(EYE_L, v.getPixel(1, 1));
		fs.bSwapLR = true;
		h = fs.StereoMode_HInterlaced(in);
		v = fs.StereoMode_VInterlaced(in);
		assertEquals(EYE_L, h.getPixel(1, 0));
		assertEquals(EYE_R, h.getPixel(1, 1));
		assertEquals(EYE_L, v.getPixel(2, 1));
		assertEquals(EYE_R, v.getPixel(3, 1));
	}

	@Test
	public void sideBySideFillsTheScreenWidthAndTopAndBottomItsHeight() throws Exception {
		app().bSwapLR = false;
		FullScreen fs = open(stereoscopeapplication.STEREO_SBSHW, 0);
		Bitmap sbs = fs.StereoMode_SbS(pair(80, 20, EYE_L, EYE_R), 200, 100);
		assertEquals(200, sbs.getWidth());
		assertEquals(20, sbs.getHeight());
		// the squeezed pair is 40 wide: each 20-wide eye starts (200-40)/4 = 40 into its half
		assertEquals(EYE_L, sbs.getPixel(45, 10));
		assertEquals(EYE_R, sbs.getPixel(100 + 45, 10));
		assertEquals(0, sbs.getPixel(20, 10));
		Bitmap tab = fs.StereoMode_TaB(pair(80, 20, EYE_L, EYE_R), 200, 100);
		assertEquals(40, tab.getWidth());
		assertEquals(100, tab.getHeight());
		// each 10-high eye starts (100-20)/4 = 20 into its half
		assertEquals(EYE_L, tab.getPixel(20, 25));
		assertEquals(EYE_R, tab.getPixel(20, 50 + 25));
	}

	@Test
	public void everyStereoModeShowsThePicture() throws Exception {
		app().bSwapLR = false;
		for (int mode = 0; mode <= stereoscopeapplication.STEREO_GADMEI; mode++) {
			FullScreen fs = open(mode, 1);
			assertNotNull("mode " + mode, shown(fs));
			assertTrue("mode " + mode, fs.pic.getPathName().endsWith("b.jps"));
			assertNull("mode " + mode, ShadowAlertDialog.getLatestAlertDialog());
			fs.finish();
		}
		Bitmap flat = shown(open(stereoscopeapplication.STEREO_2D, 0));
		int p = flat.getPixel(flat.getWidth() / 2, flat.getHeight() / 2);
		assertTrue(Color.red(p) > 200 && Color.blue(p) < 60);
		// half-width pictures are stretched to more than twice the screen, yet fit side by side
		app().bHalfWidth = true;
		FullScreen fs = open(stereoscopeapplication.STEREO_SBSHW, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(fs.screenwidth, shown(fs).getWidth());
	}

	/** The viewer on a barrier screen, whose device file writes it records. */
	public static class BarrierScreen extends FullScreen {
		final List<String> writes = new ArrayList<String>();
		{
			nBarrierType = PB3D_DROMAX;
		}

		@Override
		protected boolean writeFile(String filename, String value) {
			writes.add(value);
			return true;
		}
	}

	@Test
	public void sideBySideOnABarrierScreenIsSwitchedOffOnPauseAndOnAgainOnResume() throws Exception {
		app().stereoMode = stereoscopeapplication.STEREO_GADMEI;
		Stereoscope main = start(album(tmp.newFolder(), "A", "a.jps"));
		((AdapterView<?>) main.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity().setClass(app(), BarrierScreen.class);
		ActivityController<BarrierScreen> viewer = Robolectric.buildActivity(BarrierScreen.class, intent).setup();
		BarrierScreen fs = viewer.get();
		assertEquals("1", fs.writes.get(fs.writes.size() - 1));
		shadowOf(fs).clickMenuItem(R.id.sbshw);
		assertEquals(stereoscopeapplication.STEREO_LGREAL3D, fs.stereoMode);
		viewer.pause();
		assertEquals("0", fs.writes.get(fs.writes.size() - 1));
		viewer.resume();
		assertEquals("1", fs.writes.get(fs.writes.size() - 1));
		viewer.pause().stop().destroy();
		assertEquals("0", fs.writes.get(fs.writes.size() - 1));
	}

	@Test
	public void mpoPairLoadsTwiceAsWide() throws Exception {
		FullScreen fs = open(stereoscopeapplication.STEREO_2D, 0);
		byte[] first = jpeg(pair(64, 64, Color.RED, Color.RED));
		byte[] second = jpeg(pair(64, 64, Color.BLUE, Color.BLUE));
		// the second image opens with an APP1 Exif segment, as in a camera's MPO
		byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 22, 'E', 'x', 'i', 'f', 0, 0,
				'I', 'I', 42, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		ByteArrayOutputStream mpo = new ByteArrayOutputStream();
		mpo.write(first);
		mpo.write(second, 0, 2);
		mpo.write(app1);
		mpo.write(second, 2, second.length - 2);
		File f = new File(tmp.getRoot(), "pair.mpo");
		write(f, mpo.toByteArray());

		Bitmap bm = stereoscopeapplication.LoadBitmap(fs, f.getPath(), 1, false);
		assertEquals(128, bm.getWidth());
		assertEquals(64, bm.getHeight());
		assertTrue(Color.red(bm.getPixel(10, 10)) > 200);
		assertTrue(Color.blue(bm.getPixel(100, 10)) > 200);
	}

	private static void touch(FullScreen fs, int action, float x, long time) {
		long now = SystemClock.uptimeMillis();
		fs.theView.dispatchTouchEvent(MotionEvent.obtain(now, now + time, action, x, 100, 0));
	}

	private static void key(FullScreen fs, int keyCode) {
		fs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		fs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void swipesKeysAndVolumeKeysStepWithRollOver() throws Exception {
		FullScreen fs = open(stereoscopeapplication.STEREO_ANAGLYPH, 0);
		touch(fs, MotionEvent.ACTION_DOWN, 250, 0);
		touch(fs, MotionEvent.ACTION_UP, 50, 100);
		assertEquals(1, fs.position);
		assertTrue(fs.pic.getPathName().endsWith("b.jps"));
		touch(fs, MotionEvent.ACTION_DOWN, 50, 1000);
		touch(fs, MotionEvent.ACTION_UP, 250, 1100);
		assertEquals(0, fs.position);
		key(fs, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(2, fs.position);
		key(fs, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, fs.position);
		key(fs, KeyEvent.KEYCODE_SPACE);
		assertEquals(1, fs.position);
		key(fs, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(2, fs.position);
		key(fs, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, fs.position);
		app().bReverseMediaButtons = true;
		key(fs, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, fs.position);
		// a double tap on the left third steps back
		touch(fs, MotionEvent.ACTION_DOWN, 10, 2000);
		touch(fs, MotionEvent.ACTION_UP, 10, 2050);
		touch(fs, MotionEvent.ACTION_DOWN, 10, 2150);
		assertEquals(2, fs.position);
	}

	@Test
	public void slideshowKeyStartsTheTimerStepping() throws Exception {
		app().nAutoSlideshowDelay = 100;
		FullScreen fs = open(stereoscopeapplication.STEREO_ANAGLYPH, 0);
		key(fs, KeyEvent.KEYCODE_A);
		assertTrue(fs.bAutoSlideshow);
		for (int wait = 0; wait < 50 && fs.position == 0; wait++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(fs.position > 0);
		key(fs, KeyEvent.KEYCODE_A);
		assertFalse(fs.bAutoSlideshow);
		int stopped = fs.position;
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(stopped, fs.position);
	}

	@Test
	public void longClickShowsThePictureInfoAndATapHidesIt() throws Exception {
		FullScreen fs = open(stereoscopeapplication.STEREO_ANAGLYPH, 1);
		fs.theView.performLongClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		TextView info = (TextView) popup.getContentView().findViewById(R.id.infotext);
		assertEquals("b.jps", info.getText().toString());
		info.performClick();
		assertFalse(popup.isShowing());
		key(fs, KeyEvent.KEYCODE_C);
		popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		key(fs, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(popup.isShowing());
	}

	@Test
	public void parallelModesShowTheInfoOncePerEye() throws Exception {
		FullScreen fs = open(stereoscopeapplication.STEREO_PARALLEL, 0);
		key(fs, KeyEvent.KEYCODE_C);
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertEquals("a.jps", ((TextView) popup.getContentView().findViewById(R.id.infotext2)).getText().toString());
	}

	@Test
	public void menuAndKeysSwitchModesSwapAndQuit() throws Exception {
		app().bSwapLR = false;
		FullScreen fs = open(stereoscopeapplication.STEREO_2D, 0);
		shadowOf(fs).clickMenuItem(R.id.sbs);
		assertEquals(stereoscopeapplication.STEREO_PARALLEL, fs.stereoMode);
		assertEquals(128 * shown(fs).getHeight() / 64, shown(fs).getWidth());
		shadowOf(fs).clickMenuItem(R.id.sbshw);
		assertEquals(stereoscopeapplication.STEREO_SBSHW, fs.stereoMode);
		shadowOf(fs).clickMenuItem(R.id.anaglyph);
		assertEquals(stereoscopeapplication.STEREO_ANAGLYPH, fs.stereoMode);
		shadowOf(fs).clickMenuItem(R.id.transpose);
		assertTrue(fs.bSwapLR);
		key(fs, KeyEvent.KEYCODE_X);
		assertFalse(fs.bSwapLR);
		shadowOf(fs).clickMenuItem(R.id.automatic_ss);
		assertTrue(fs.bAutoSlideshow);
		shadowOf(fs).clickMenuItem(R.id.quit);
		assertTrue(fs.isFinishing());
		FullScreen other = open(stereoscopeapplication.STEREO_2D, 0);
		key(other, KeyEvent.KEYCODE_Q);
		assertTrue(other.isFinishing());
	}
}
