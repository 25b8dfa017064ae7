/*
 * Tests the web gallery screen against a local HTTP server that serves files from a temporary site
 * folder and answers any other path with a one-link HTML page. Each test opens the gallery from
 * the main screen's menu, then feeds URLs to its WebViewClient. Picture links start AsyncTasks on
 * a paused executor, so each test calls runTasks before it checks downloaded files or started
 * activities. Downloads land under the root folder's _webalbum/<album> folder. serve sets up the
 * server, the base URL, the root folder and the app's gallery URL before each test.
 */
package fr.valbenor.stereoscope;

import static fr.valbenor.stereoscope.TestAlbums.album;
import static fr.valbenor.stereoscope.TestAlbums.app;
import static fr.valbenor.stereoscope.TestAlbums.pauseTasks;
import static fr.valbenor.stereoscope.TestAlbums.runTasks;
import static fr.valbenor.stereoscope.TestAlbums.start;
import static fr.valbenor.stereoscope.TestAlbums.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File site;
	private File root;
	private String base;
	/**
	 * Set by gallery() so that tests can read the activities the gallery starts.
	 */
	private GalleryView gallery;
	/**
	 * Download tasks queue here and run only when runTasks drains them.
	 */
	private PausedExecutorService tasks;

	/** A gallery on loopback serving the files under site. */
	@Before
	public void serve() throws Exception {
		site = tmp.newFolder("site");
		album(new File(site, "A"), "Web", "p1.jps", "p2.jps", "p3.jps");
		// Port 0 lets the system pick a free port, and the base URL is then built from the actual
		// port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File f = new File(site, exchange.getRequestURI().getPath());
			// An existing file is sent as it is, and any other path gets a page whose link uses
			// the showPicture form the gallery handles itself.
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : "<html><a href=\"showPicture?album=A&picture=p1.jps&position=0\">A</a></html>".getBytes();
			// The declared length equals the body length, so the client reads exactly these bytes.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The app's gallery URL points at this server before the main screen starts, so the
		// gallery's first page load goes here.
		app().baseGalleryURL = base;
		root = tmp.newFolder("3D");
		// The executor is swapped in before any task is created, so no download runs until
		// runTasks.
		tasks = pauseTasks();
		// Both storage permissions are granted up front, so the tests run as if the user had
		// accepted them.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges, which frees the port
		// after each test.
		server.stop(0);
	}

	/** The gallery as the main screen's menu item opens it. */
	private WebView gallery() {
		Stereoscope main = start(root);
		shadowOf(main).clickMenuItem(R.id.action_gallery);
		// The activity is built from the intent the menu click started, so it gets whatever extras
		// the main screen put in it.
		gallery = Robolectric.buildActivity(GalleryView.class, shadowOf(main).getNextStartedActivity()).setup().get();
		return (WebView) gallery.findViewById(R.id.galleryview);
	}

	/**
	 * Requires the client to take the URL over (return true) rather than leave it to the WebView.
	 */
	private static void tap(WebView web, String url) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, url));
	}

	@Test
	public void galleryPageAndItsLinksLoadInTheWebView() throws Exception {
		WebView web = gallery();
		assertEquals(base, shadowOf(web).getLastLoadedUrl());
		// A plain page link is handled by loading it in the same WebView.
		tap(web, base + "A/");
		assertEquals(base + "A/", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pictureLinkDownloadsThenOpensTheViewerAndSteppingDownloadsTheNext() throws Exception {
		WebView web = gallery();
		// a parameter without a value is read as empty
		tap(web, base + "showPicture?album=A&picture=p2.jps&position=1&from=");
		runTasks(tasks);
		File folder = new File(root, "_webalbum/A");
		// Only the tapped picture and the album index are downloaded, not the whole album.
		assertTrue(new File(folder, "p2.jps").isFile());
		assertTrue(new File(folder, "index.xml").isFile());
		assertFalse(new File(folder, "p3.jps").exists());
		Intent viewer = shadowOf(gallery).getNextStartedActivity();
		// albumislocal false marks a web album, and imageposition 1 comes from the link's position
		// parameter.
		assertFalse(viewer.getBooleanExtra("albumislocal", true));
		assertEquals(1, viewer.getIntExtra("imageposition", -1));
		// The downloaded index lists all three pictures, even though only one file was fetched.
		assertEquals(3, app().webAlbum.images.size());

		FullScreen fs = Robolectric.buildActivity(FullScreen.class, viewer).setup().get();
		assertEquals(new File(folder, "p2.jps").getPath(), new File(fs.pic.getPathName()).getPath());
		// Stepping right moves to position 2, and only then is p3.jps downloaded; the equal sizes
		// show that the whole file arrived.
		fs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		runTasks(tasks);
		assertEquals(2, fs.position);
		assertTrue(new File(folder, "p3.jps").isFile());
		assertEquals(Files.size(new File(site, "A/p3.jps").toPath()), Files.size(new File(folder, "p3.jps").toPath()));
	}

	@Test
	public void aFreshIndexIsReusedAndAnHourOldOneDownloadedAgain() throws Exception {
		WebView web = gallery();
		tap(web, base + "showPicture?album=A&picture=p1.jps&position=0");
		runTasks(tasks);
		// The site's index now lists four pictures, but the local copy was just written.
		album(new File(site, "A"), "Web", "p1.jps", "p2.jps", "p3.jps", "p4.jps");
		tap(web, base + "showPicture?album=A&picture=p1.jps&position=0");
		runTasks(tasks);
		// A fresh local index is reused, so the album still has three pictures.
		assertEquals(3, app().webAlbum.images.size());
		File index = new File(root, "_webalbum/A/index.xml");
		// Dated two hours back, past the hour in the test's name, the index is fetched again and
		// shows four pictures.
		index.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		tap(web, base + "showPicture?album=A&picture=p1.jps&position=0");
		runTasks(tasks);
		assertEquals(4, app().webAlbum.images.size());
	}

	@Test
	public void aLinkLeavingTheWebAlbumFolderDownloadsNothing() throws Exception {
		WebView web = gallery();
		// The album name "../x" would resolve to root/x, outside _webalbum.
		tap(web, base + "showPicture?album=../x&picture=p1.jps&position=0");
		assertFalse(tasks.hasQueuedTasks());
		// Idling the main looper lets anything the tap posted run before the checks.
		ShadowLooper.idleMainLooper();
		assertFalse(new File(root, "x").exists());
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}
}
