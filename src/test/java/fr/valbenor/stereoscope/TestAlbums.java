package fr.valbenor.stereoscope;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/** Albums on disk for the tests: side-by-side JPEGs whose left and right halves differ. */
final class TestAlbums {
	static final int LEFT = Color.RED;
	static final int RIGHT = Color.BLUE;

	static stereoscopeapplication app() {
		return (stereoscopeapplication) RuntimeEnvironment.getApplication();
	}

	/** A bitmap whose left half is left and right half is right. */
	static Bitmap pair(int w, int h, int left, int right) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint();
		p.setColor(left);
		c.drawRect(0, 0, w / 2, h, p);
		p.setColor(right);
		c.drawRect(w / 2, 0, w, h, p);
		return bm;
	}

	static byte[] jpeg(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	static void write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileWriter out = new FileWriter(f);
		out.write(text);
		out.close();
	}

	/** Writes each picture in dir and an index.xml listing them, each commented with its name. */
	static File album(File dir, String name, String... files) throws IOException {
		StringBuilder xml = new StringBuilder("<album><name>" + name + "</name><previewImage>1</previewImage>");
		for (String f : files) {
			write(new File(dir, f), jpeg(pair(64, 32, LEFT, RIGHT)));
			xml.append("<picture><file>").append(f).append("</file><comment>").append(f).append("</comment></picture>");
		}
		write(new File(dir, "index.xml"), xml.append("</album>").toString());
		return dir;
	}

	/** The album that dir's index describes, as the app reads it. */
	static StereoAlbum read(File dir) {
		StereoAlbum album = new StereoAlbum(false);
		app().readIndexFile(album, dir.getPath());
		return album;
	}

	/** The album's file names, in order. */
	static String[] names(StereoAlbum album) {
		String[] names = new String[album.images.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = album.images.get(i).getFileName();
		return names;
	}

	/** The main screen, started on root. */
	static Stereoscope start(File root) {
		app().rootfolder = root.getPath();
		Stereoscope main = Robolectric.buildActivity(Stereoscope.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** AsyncTasks then wait until runAll. */
	static PausedExecutorService pauseTasks() {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return tasks;
	}

	/** Runs the queued tasks and what they post, until none is left. */
	static void runTasks(PausedExecutorService tasks) {
		do {
			tasks.runAll();
			ShadowLooper.idleMainLooper();
		} while (tasks.hasQueuedTasks());
	}
}
