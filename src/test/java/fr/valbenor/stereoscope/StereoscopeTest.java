/*
 * Tests the main screen. It starts on a root album with thumbnails, shows a placeholder for an
 * empty folder, and opens the viewer and other screens from taps and menu items. Other tests cover
 * editing a picture by long press, switching between grid and list, and dragging list rows to
 * reorder or remove pictures. App fields such as bUseGrid and _thSize are set before start, which
 * builds the screen with them. Changes are checked both in app().theAlbum and in index.xml read
 * back from disk.
 */
package fr.valbenor.stereoscope;

import static fr.valbenor.stereoscope.TestAlbums.album;
import static fr.valbenor.stereoscope.TestAlbums.app;
import static fr.valbenor.stereoscope.TestAlbums.names;
import static fr.valbenor.stereoscope.TestAlbums.read;
import static fr.valbenor.stereoscope.TestAlbums.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StereoscopeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a fresh row view for the position and returns its title text.
	 */
	private static String title(AdapterView<?> view, int position) {
		View row = view.getAdapter().getView(position, null, view);
		return ((TextView) row.findViewById(R.id.titre)).getText().toString();
	}

	@Test
	public void startShowsTheRootAlbumWithThumbnails() throws Exception {
		File root = album(tmp.newFolder("3D"), "Holidays", "a.jps", "b.jpg");
		Stereoscope main = start(root);
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridview);
		assertEquals("Holidays", main.getTitle().toString());
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("a.jps", title(grid, 0));
		assertEquals("b.jpg", title(grid, 1));
		// Thumbnails are written under root/th as the file name plus "_2D".
		assertTrue(new File(root, "th/a.jps_2D").isFile());
		assertTrue(new File(root, "th/b.jpg_2D").isFile());
	}

	@Test
	public void emptyFolderShowsOnePlaceholderSayingWhere() throws Exception {
		File root = tmp.newFolder("empty");
		Stereoscope main = start(root);
		// An empty folder gets one placeholder picture whose comment contains the folder path, and
		// the title falls back to the folder name.
		assertEquals(1, app().theAlbum.images.size());
		assertTrue(app().theAlbum.images.get(0).getComment().contains(root.getPath()));
		assertEquals("empty", main.getTitle().toString());
	}

	@Test
	public void tapOpensTheViewerAndMenuItemsOpenTheirScreens() throws Exception {
		Stereoscope main = start(album(tmp.newFolder("3D"), "H", "a.jps", "b.jps"));
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridview);
		// Position 1 becomes imageposition, and albumislocal is true for a local album.
		grid.performItemClick(null, 1, 1);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(FullScreen.class.getName(), viewer.getComponent().getClassName());
		assertTrue(viewer.getBooleanExtra("albumislocal", false));
		assertEquals(1, viewer.getIntExtra("imageposition", -1));

		shadowOf(main).clickMenuItem(R.id.action_albums);
		assertEquals(AlbumsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_gallery);
		assertEquals(GalleryView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SetupDialog);
	}

	@Test
	public void longPressEditsThePictureAndOkSavesIt() throws Exception {
		File root = album(tmp.newFolder("3D"), "H", "a.jps", "b.jps");
		// Set before start so the list, not the grid, is built.
		app().bUseGrid = false;
		Stereoscope main = start(root);
		ListView list = (ListView) main.findViewById(R.id.listview);
		// The listener is called directly with row 1 to simulate a long press.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		PictureDialog dialog = (PictureDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.location)).setText("Lake");
		((EditText) dialog.findViewById(R.id.comment)).setText("Calm");
		((EditText) dialog.findViewById(R.id.gps)).setText("46.1,6.2");
		dialog.findViewById(R.id.buttonOK).performClick();
		assertFalse(dialog.isShowing());
		// Once a location is set, the row shows it as its title instead of the file name.
		assertEquals("Lake", ((TextView) list.getChildAt(1).findViewById(R.id.titre)).getText().toString());
		StereoPicture saved = read(root).images.get(1);
		assertEquals("Lake", saved.getLocation());
		assertEquals("Calm", saved.getComment());
		assertEquals("46.1,6.2", saved.getGps());

		// The index bytes are kept so the test can show that Cancel leaves the file untouched.
		byte[] before = Files.readAllBytes(new File(root, "index.xml").toPath());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		dialog = (PictureDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.location)).setText("Nowhere");
		dialog.findViewById(R.id.buttonCancel).performClick();
		assertFalse(dialog.isShowing());
		assertArrayEquals(before, Files.readAllBytes(new File(root, "index.xml").toPath()));
		assertEquals("a.jps", app().theAlbum.images.get(0).getFileName());
		// Cancel also leaves the picture in memory without a location.
		assertEquals(null, app().theAlbum.images.get(0).getLocation());
	}

	@Test
	public void gridAndListShowTheSamePictures() throws Exception {
		Stereoscope main = start(album(tmp.newFolder("3D"), "H", "a.jps", "b.jps", "c.jps"));
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridview);
		AdapterView<?> list = (AdapterView<?>) main.findViewById(R.id.listview);
		// The menu item flips bUseGrid and swaps which view is visible, and both views list the
		// same three pictures.
		shadowOf(main).clickMenuItem(R.id.action_grid_list);
		assertFalse(app().bUseGrid);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("c.jps", title(list, 2));
		shadowOf(main).clickMenuItem(R.id.action_grid_list);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(3, grid.getAdapter().getCount());
	}

	/** Drags row `from` by its thumbnail and releases it at x, over row `over`. */
	private static void drag(ListView list, int from, int over, int x) {
		View row = list.getChildAt(from);
		View img = row.findViewById(R.id.img);
		float downX = row.getLeft() + img.getLeft() + img.getWidth() / 2f;
		float downY = row.getTop() + img.getTop() + img.getHeight() / 2f;
		float upY = list.getChildAt(over).getTop() + 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, downY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, upY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, upY, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listDragReordersTheAlbumAndSavesIt() throws Exception {
		File root = album(tmp.newFolder("3D"), "H", "A.jps", "B.jps", "C.jps", "D.jps");
		app().bUseGrid = false;
		// Set before start, like bUseGrid, so the list is built with this thumbnail size.
		app()._thSize = 40;
		ListView list = (ListView) start(root).findViewById(R.id.listview);
		// Dropping A (row 0) near the left edge over row 2 inserts it there: B, C, A, D.
		drag(list, 0, 2, 10);
		String[] expected = { "B.jps", "C.jps", "A.jps", "D.jps" };
		assertArrayEquals(expected, names(app().theAlbum));
		assertArrayEquals(expected, names(read(root)));
		assertEquals("A.jps", ((TextView) list.getChildAt(2).findViewById(R.id.titre)).getText().toString());
	}

	@Test
	public void listDragAsideRemovesThePictureButNotItsFile() throws Exception {
		File root = album(tmp.newFolder("3D"), "H", "A.jps", "B.jps", "C.jps");
		app().bUseGrid = false;
		app()._thSize = 40;
		ListView list = (ListView) start(root).findViewById(R.id.listview);
		// Releasing 5 pixels from the right edge removes B from the album and its index, but
		// leaves the file on disk.
		drag(list, 1, 1, list.getWidth() - 5);
		String[] expected = { "A.jps", "C.jps" };
		assertArrayEquals(expected, names(app().theAlbum));
		assertArrayEquals(expected, names(read(root)));
		assertTrue(new File(root, "B.jps").isFile());
		assertEquals(2, list.getAdapter().getCount());
	}
}
