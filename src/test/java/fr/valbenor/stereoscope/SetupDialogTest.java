/*
 * Tests the settings dialog opened from the main screen's menu. Pressing OK writes each field to
 * the app and its saved preferences, reopening the dialog shows the saved values, and Cancel
 * writes nothing. Changing the extensions reloads the album, changing the thumbnail size remakes
 * thumbnails, and the folder picker fills the root field. The helpers find the latest dialog and
 * set its widgets by id. Saved values are checked on the app fields, and also after loadConfig
 * reads the preferences back.
 */
package fr.valbenor.stereoscope;

import static fr.valbenor.stereoscope.TestAlbums.album;
import static fr.valbenor.stereoscope.TestAlbums.app;
import static fr.valbenor.stereoscope.TestAlbums.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetupDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static SetupDialog settings(Stereoscope main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The menu click shows the dialog synchronously, so the latest dialog is the settings one.
		return (SetupDialog) ShadowDialog.getLatestDialog();
	}

	private static void text(SetupDialog d, int id, String value) {
		((EditText) d.findViewById(id)).setText(value);
	}

	private static void check(SetupDialog d, int id, boolean value) {
		((CheckBox) d.findViewById(id)).setChecked(value);
	}

	@Test
	public void okSavesEveryFieldAndTheDialogShowsThemAgain() throws Exception {
		File other = album(tmp.newFolder("other"), "Other", "o.jps");
		Stereoscope main = start(album(tmp.newFolder("3D"), "H", "a.jps"));
		SetupDialog d = settings(main);
		SeekBar delay = (SeekBar) d.findViewById(R.id.delaybar);
		// The shown delay is one more than the bar's progress: progress 7 shows "8", and later
		// progress 4 saves 5000 ms.
		assertEquals("8", ((TextView) d.findViewById(R.id.delay)).getText().toString());
		assertEquals(7, delay.getProgress());

		text(d, R.id.rootfolder, other.getPath());
		text(d, R.id.pictureextensions, "jps,mpo");
		((RadioButton) d.findViewById(R.id.rbParallel)).setChecked(true);
		check(d, R.id.cbHalfWidth, true);
		check(d, R.id.cbDebug, true);
		((Spinner) d.findViewById(R.id.spStereoMode)).setSelection(9);
		((Spinner) d.findViewById(R.id.spThumbSize)).setSelection(2);
		delay.setProgress(4);
		check(d, R.id.cbUseTransitions, false);
		check(d, R.id.cbKeepOn, true);
		check(d, R.id.cbUseMediaButtons, false);
		check(d, R.id.cbReverseMediaButtons, true);
		// With only two values, the right margin takes the left one: "10,5" gives 10, 5, 10 and is
		// shown again as "10,5,10".
		text(d, R.id.margins, "10,5");
		text(d, R.id.webgalleryurl, "http://127.0.0.1:8000/");
		d.findViewById(R.id.buttonOK).performClick();
		assertFalse(d.isShowing());
		assertTrue(app().bDebug);
		// The title comes from the name in the new root folder's index.
		assertEquals("Other", main.getTitle().toString());

		// Clearing these fields before loadConfig proves the values come from saved preferences,
		// not from memory.
		app().rootfolder = "";
		app().stereoMode = 0;
		app().loadConfig();
		assertEquals(other.getPath(), app().rootfolder);
		assertEquals("jps,mpo", app().pictureExtensions);
		assertFalse(app().bSwapLR);
		assertTrue(app().bHalfWidth);
		assertEquals(9, app().stereoMode);
		assertEquals(60, app()._thSize);
		assertEquals(5000, app().nAutoSlideshowDelay);
		assertFalse(app().bUseTransitions);
		assertTrue(app().bKeepOn);
		assertFalse(app().bUseMediaButtons);
		assertTrue(app().bReverseMediaButtons);
		assertEquals("http://127.0.0.1:8000/", app().baseGalleryURL);
		assertEquals(10, app()._nLeftMargin);
		assertEquals(5, app()._nCenterMargin);
		assertEquals(10, app()._nRightMargin);

		d = settings(main);
		assertEquals(other.getPath(), ((EditText) d.findViewById(R.id.rootfolder)).getText().toString());
		assertEquals(9, ((Spinner) d.findViewById(R.id.spStereoMode)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) d.findViewById(R.id.spThumbSize)).getSelectedItemPosition());
		assertEquals(4, ((SeekBar) d.findViewById(R.id.delaybar)).getProgress());
		assertTrue(((RadioButton) d.findViewById(R.id.rbParallel)).isChecked());
		assertEquals("10,5,10", ((EditText) d.findViewById(R.id.margins)).getText().toString());
		// A non-number margin becomes 0, and the right margin again follows the left one: "x,5"
		// gives 0, 5, 0.
		text(d, R.id.margins, "x,5");
		d.findViewById(R.id.buttonOK).performClick();
		app().loadConfig();
		assertEquals(0, app()._nLeftMargin);
		assertEquals(5, app()._nCenterMargin);
		assertEquals(0, app()._nRightMargin);
	}

	@Test
	public void extensionsReloadTheAlbumAndThumbnailSizeRemakesThumbnails() throws Exception {
		File root = album(tmp.newFolder("3D"), "H", "a.jps", "b.jpg");
		Stereoscope main = start(root);
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridview);
		// Both files count because the default extensions include jps and jpg.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(100, BitmapFactory.decodeFile(root + "/th/a.jps_2D").getWidth());

		SetupDialog d = settings(main);
		// With only jps listed, b.jpg drops out of the album.
		text(d, R.id.pictureextensions, "jps");
		d.findViewById(R.id.buttonOK).performClick();
		assertEquals(1, grid.getAdapter().getCount());

		d = settings(main);
		((Spinner) d.findViewById(R.id.spThumbSize)).setSelection(1);
		d.findViewById(R.id.buttonOK).performClick();
		// The thumbnail is read only after posted work runs and row 0's view is built, the point
		// by which the test expects it to be 40 wide.
		ShadowLooper.idleMainLooper();
		grid.getAdapter().getView(0, null, grid);
		assertEquals(40, BitmapFactory.decodeFile(root + "/th/a.jps_2D").getWidth());
	}

	@Test
	public void cancelSavesNothing() throws Exception {
		File root = album(tmp.newFolder("3D"), "H", "a.jps");
		Stereoscope main = start(root);
		SetupDialog d = settings(main);
		text(d, R.id.rootfolder, "/elsewhere");
		text(d, R.id.pictureextensions, "mpo");
		d.findViewById(R.id.buttonCancel).performClick();
		assertFalse(d.isShowing());
		assertEquals(root.getPath(), app().rootfolder);
		// The default extension list stays as it was.
		assertEquals("jps,jpg,mpo", app().pictureExtensions);
		// No rootfolder key was ever saved, which shows Cancel wrote no preference.
		assertFalse(app().getSharedPreferences(stereoscopeapplication.PREFS_NAME, Context.MODE_PRIVATE).contains("rootfolder"));
	}

	/**
	 * Depth-first search of a view tree for the first ListView, or null if there is none.
	 */
	private static ListView listIn(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = listIn(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void folderPickerEntersASubfolderAndFillsTheRootField() throws Exception {
		File root = album(tmp.newFolder("3D"), "H", "a.jps");
		new File(root, "beta").mkdir();
		new File(root, "alpha/inner").mkdirs();
		SetupDialog d = settings(start(root));
		d.findViewById(R.id.buttonSelectFolder).performClick();
		FolderPicker picker = (FolderPicker) ShadowDialog.getLatestDialog();
		ListView list = listIn(picker.getWindow().getDecorView());
		// The four entries are ".." first, then alpha, beta and th in name order; th is the
		// thumbnail folder that start created.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("..", list.getAdapter().getItem(0));
		assertEquals("alpha", list.getAdapter().getItem(1));
		assertEquals("th", list.getAdapter().getItem(3));
		// Clicking alpha enters it, and its list becomes "..", then inner.
		list.performItemClick(null, 1, 1);
		assertEquals("inner", list.getAdapter().getItem(1));
		// The positive button takes the folder being shown, alpha, not the entry inside it.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(root + "/alpha", ((EditText) d.findViewById(R.id.rootfolder)).getText().toString());
	}
}
