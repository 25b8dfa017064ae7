package fr.valbenor.stereoscope;

import static fr.valbenor.stereoscope.TestAlbums.album;
import static fr.valbenor.stereoscope.TestAlbums.app;
import static fr.valbenor.stereoscope.TestAlbums.jpeg;
import static fr.valbenor.stereoscope.TestAlbums.names;
import static fr.valbenor.stereoscope.TestAlbums.pair;
import static fr.valbenor.stereoscope.TestAlbums.pauseTasks;
import static fr.valbenor.stereoscope.TestAlbums.read;
import static fr.valbenor.stereoscope.TestAlbums.runTasks;
import static fr.valbenor.stereoscope.TestAlbums.start;
import static fr.valbenor.stereoscope.TestAlbums.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlbumsActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private Stereoscope main;

	/** The albums screen as the main screen's menu item opens it. */
	private AlbumsActivity albums() {
		main = start(root);
		shadowOf(main).clickMenuItem(R.id.action_albums);
		Intent intent = shadowOf(main).getNextStartedActivity();
		AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return albums;
	}

	private static String row(AlbumsActivity albums, int position, int id) {
		ListView list = (ListView) albums.findViewById(R.id.listviewperso);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger held on the row past the long-press timeout, then lifted. */
	private static void longPress(ListView list, int position) {
		View row = list.getChildAt(position);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	private void albumsOnDisk() throws Exception {
		root = album(tmp.newFolder("3D"), "Root", "r.jps");
		album(new File(root, "b_sea"), "Sea", "s1.jps", "s2.jps");
		album(new File(root, "a_hills"), "Hills", "h.jps");
		album(new File(root, "th"), "Thumbs", "t.jps");
		album(new File(root, "_webalbum"), "Web", "w.jps");
		new File(root, "c_none").mkdir();
		album(new File(root, "d_empty"), "Empty");
	}

	@Test
	public void listsTheRootThenEachSubfolderAlbum() throws Exception {
		albumsOnDisk();
		AlbumsActivity albums = albums();
		ListView list = (ListView) albums.findViewById(R.id.listviewperso);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Root", row(albums, 0, R.id.titre));
		assertEquals("Hills", row(albums, 1, R.id.titre));
		assertEquals("Sea", row(albums, 2, R.id.titre));
		assertEquals("2 pictures", row(albums, 2, R.id.description));
		// a row recycled for an album with no picture to preview shows no thumbnail
		View recycled = list.getAdapter().getView(0, null, list);
		View empty = list.getAdapter().getView(3, recycled, list);
		assertEquals("Empty", ((TextView) empty.findViewById(R.id.titre)).getText().toString());
		assertNull(((ImageView) empty.findViewById(R.id.img)).getDrawable());
	}

	@Test
	public void aTapReturnsTheAlbumThatTheMainScreenThenShows() throws Exception {
		albumsOnDisk();
		AlbumsActivity albums = albums();
		ListView list = (ListView) albums.findViewById(R.id.listviewperso);
		list.performItemClick(null, 2, 2);
		assertTrue(albums.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
		shadowOf(main).receiveResult(new Intent(main, AlbumsActivity.class), Activity.RESULT_OK, shadowOf(albums).getResultIntent());
		assertEquals("Sea", main.getTitle().toString());
		assertEquals(2, ((android.widget.GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals("s1.jps", app().theAlbum.images.get(0).getFileName());
	}

	@Test
	public void albumInfoOkSavesItAndCancelKeepsIt() throws Exception {
		albumsOnDisk();
		AlbumsActivity albums = albums();
		ListView list = (ListView) albums.findViewById(R.id.listviewperso);
		longPress(list, 2);
		assertFalse(albums.isFinishing());
		AlbumInfoDialog dialog = (AlbumInfoDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("Ocean");
		((EditText) dialog.findViewById(R.id.description)).setText("Blue");
		((EditText) dialog.findViewById(R.id.previewImage)).setText("2");
		dialog.findViewById(R.id.buttonOK).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Ocean", row(albums, 2, R.id.titre));
		assertEquals("Blue - 2 pictures", row(albums, 2, R.id.description));
		assertEquals("Ocean", read(new File(root, "b_sea")).getName());
		assertEquals(2, read(new File(root, "b_sea")).previewImage);

		File index = new File(root, "a_hills/index.xml");
		byte[] before = Files.readAllBytes(index.toPath());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		dialog = (AlbumInfoDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("Mountains");
		dialog.findViewById(R.id.buttonCancel).performClick();
		assertArrayEquals(before, Files.readAllBytes(index.toPath()));
		assertEquals("Hills", row(albums, 1, R.id.titre));
	}

	@Test
	public void rebuildAppendsNewFilesToEachFolderIndex() throws Exception {
		root = album(tmp.newFolder("3D"), "Root", "r.jps");
		write(new File(root, "new.jpg"), jpeg(pair(64, 32, 0xFF00FF00, 0xFFFF00FF)));
		write(new File(root, "notes.txt"), "x");
		write(new File(root, "trip/b.jps"), jpeg(pair(64, 32, 0xFF00FF00, 0xFFFF00FF)));
		write(new File(root, "trip/a.jps"), jpeg(pair(64, 32, 0xFF00FF00, 0xFFFF00FF)));
		PausedExecutorService tasks = pauseTasks();
		AlbumsActivity albums = albums();
		shadowOf(albums).clickMenuItem(R.id.action_rebuild);
		runTasks(tasks);
		assertArrayEquals(new String[] { "r.jps", "new.jpg" }, names(read(root)));
		assertEquals("r.jps", read(root).images.get(0).getComment());
		assertArrayEquals(new String[] { "a.jps", "b.jps" }, names(read(new File(root, "trip"))));
		ListView list = (ListView) albums.findViewById(R.id.listviewperso);
		assertEquals(2, list.getAdapter().getCount());

		// a second rebuild in the same screen shows its progress and refreshes the list again
		write(new File(root, "more/c.jps"), jpeg(pair(64, 32, 0xFF00FF00, 0xFFFF00FF)));
		shadowOf(albums).clickMenuItem(R.id.action_rebuild);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		runTasks(tasks);
		assertEquals(3, ((ListView) albums.findViewById(R.id.listviewperso)).getAdapter().getCount());

		shadowOf(albums).clickMenuItem(R.id.action_refresh);
		assertEquals(3, ((ListView) albums.findViewById(R.id.listviewperso)).getAdapter().getCount());
		shadowOf(albums).clickMenuItem(R.id.action_goback);
		assertTrue(albums.isFinishing());
	}

	@Test
	public void rebuildCancelledBeforeTheFirstFileSavesNothing() throws Exception {
		root = tmp.newFolder("3D");
		write(new File(root, "trip/a.jps"), jpeg(pair(64, 32, 0xFF00FF00, 0xFFFF00FF)));
		PausedExecutorService tasks = pauseTasks();
		AlbumsActivity albums = albums();
		shadowOf(albums).clickMenuItem(R.id.action_rebuild);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		runTasks(tasks);
		assertFalse(new File(root, "trip/index.xml").exists());
	}
}
