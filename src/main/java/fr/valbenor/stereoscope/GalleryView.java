/*
 * Browses a web gallery in a WebView and opens its pictures full screen from a local copy. Links
 * containing showPicture are intercepted, and their album, picture and position parameters select
 * a file. That file is downloaded into the _webalbum folder under the root unless it is already
 * there. onPostExecute continues the chain: while the album's index.xml is missing or over an hour
 * old it downloads that first and clears bAlbumNeeded. Otherwise it loads the local index into the
 * application's webAlbum and starts FullScreen at the chosen position. It is called directly when
 * the picture is cached, and the activity is handed to each download call.
 */
package fr.valbenor.stereoscope;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GalleryView extends CallableActivity {
	WebView mWebView = null;
	ProgressDialog mProgressDialog = null;
	/**
	 * Ends with a slash, so joined paths carry a double slash, as in .../_webalbum//Alps/p1.jpg;
	 * File treats it as one separator.
	 */
	static String webPicFolder = null;
	/**
	 * Moved to the folder of each intercepted link, so later picture and index URLs are built
	 * relative to that page.
	 */
	String baseURL = null;
	String currentAlbum = null;
	int position = -1;
	String tempPic = null;
	boolean bAlbumNeeded = false;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		stereoscopeapplication app = (stereoscopeapplication) getApplicationContext();
		verifyStoragePermissions(this);
		webPicFolder = app.rootfolder + "/_webalbum/";
		baseURL = app.baseGalleryURL;
		if (!baseURL.endsWith("/"))
			baseURL += "/";
		File fw = new File(webPicFolder);
		fw.mkdirs();

		setContentView(R.layout.gallery);

		mWebView = (WebView) findViewById(R.id.galleryview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new GalleryWebViewClient());
		mWebView.loadUrl(baseURL);
	}

	public static void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		// Back steps through the page history first and leaves the activity only when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	private class GalleryWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.indexOf("showPicture") == -1) {
				view.loadUrl(url);
			} else {
				int slash = url.lastIndexOf('/');
				// For .../gal/view?showPicture&album=A the base becomes .../gal/.
				if (slash != -1) {
					baseURL = url.substring(0, slash+1);
				}
				Map<String, List<String>> params = stereoscopeapplication.parseURLParams(url);
				// The album, picture and position parameters must all be present, and the position
				// a number; else the link is consumed and nothing happens.
				String picture;
				try {
					currentAlbum = params.get("album").get(0);
					picture = params.get("picture").get(0);
					position = Integer.parseInt(params.get("position").get(0));
				} catch (RuntimeException e) {
					return true;
				}
				String URLpic = baseURL + currentAlbum + "/" + picture;
				String tempFile = webPicFolder + "/" + currentAlbum + "/" + picture;
				String albumFolder = webPicFolder + "/" + currentAlbum;
				// Album or picture values whose '..' parts lead outside _webalbum make the link do
				// nothing, so no file is written elsewhere.
				if (!isInsideFolder(webPicFolder, albumFolder) || !isInsideFolder(albumFolder, tempFile)) {
					return true;
				}
				String index = webPicFolder + "/" + currentAlbum + "/index.xml";
				File findex = new File(index);
				bAlbumNeeded = true;
				// The cached index is reused for an hour: one modified 30 minutes ago is kept,
				// while one 2 hours old or missing is downloaded again.
				if (findex.isFile()) {
					Date lastModDate = new Date(findex.lastModified());
					Date today = new Date();
					long diff = today.getTime() - lastModDate.getTime();
					if (diff < 60 * 60 * 1000) // 1 hour
						bAlbumNeeded = false;
					else
						bAlbumNeeded = true;
				}
				stereoscopeapplication app = (stereoscopeapplication) getApplicationContext();
				File f = new File(tempFile);
				// A cached picture is reused at any age; only the index is checked for freshness.
				if (!f.isFile()) {
					File fw = new File(webPicFolder + "/" + currentAlbum);
					fw.mkdirs();
					app.downloadThisFile(URLpic, tempFile, true, R.string.dnpicture, GalleryView.this);
				} else {
					onPostExecute(null);
				}
			}
			return true;
		}
	}

	/**
	 * Canonical paths resolve '..' before the prefix test: with base /r/_webalbum, the path
	 * /r/_webalbum/A/../../x becomes /r/x and fails. Requiring the separator after the base also
	 * rejects a sibling like /r/_webalbumX and the base itself. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void showPicture() {
		stereoscopeapplication app = (stereoscopeapplication)getApplicationContext();
		app.webAlbum.clear();
		app.webAlbum.url = baseURL+currentAlbum;
		app.readIndexFile(app.webAlbum, webPicFolder + currentAlbum);
		Bundle b = new Bundle();
		b.putBoolean("albumislocal",false);
		b.putInt("imageposition", position);
		Intent m = new Intent(this, FullScreen.class);
		m.putExtras(b);
		startActivity(m);
	}

	@Override
	protected void onPostExecute(String result) {
		// bAlbumNeeded is cleared after starting the index download, so the next call shows the
		// picture.
		if ( bAlbumNeeded) {
			String index = baseURL + currentAlbum + "/index.xml";
			String tempFile = webPicFolder + "/" + currentAlbum + "/index.xml";
			File fw = new File(webPicFolder + "/" + currentAlbum);
			fw.mkdirs();
			stereoscopeapplication app = (stereoscopeapplication) getApplicationContext();

			app.downloadThisFile(index, tempFile, true, R.string.dnindex, GalleryView.this);
			bAlbumNeeded = false;
		} else {
			showPicture();
		}
	}

}
