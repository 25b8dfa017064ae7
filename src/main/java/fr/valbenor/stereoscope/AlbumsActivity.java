/*
 * Lists the stereo albums under the application's root folder and lets the user pick, edit or
 * rebuild them. init scans the root: the root itself and each subfolder except th and _webalbum
 * becomes an album when it holds an index.xml that readIndexFile accepts. Tapping a row stores
 * that album in the application and finishes with RESULT_OK; a long press opens AlbumInfoDialog.
 * The rebuild item resets shared counters and flags, then starts RebuildTaskAsync. Its background
 * thread adds unlisted pictures to each folder's index, while the UI thread runs the progress
 * dialog and its cancel flag.
 */
package fr.valbenor.stereoscope;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumsActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Rebuilt by each init call; click positions index straight into it, matching the adapter's
	 * order.
	 */
	ArrayList<StereoAlbum> albums = null;
	
	/**
	 * Values for nResult, set by the rebuild task and checked in onPostExecute.
	 */
	static final int ERROR_OK = 0;
	static final int ERROR_FATAL = 1;
	static final int ERROR_NOSPACELEFT = 2;
	static final int ERROR_CANCELLED = 3;
	
	ProgressDialog mProgressDialog = null;
	/**
	 * Set before showDialog so onCreateDialog builds the progress dialog; cleared when the rebuild
	 * ends.
	 */
	boolean bShowDialog = false;
	static final int DIALOG_REBUILD_PROGRESS = 1;
	private int nb2Update = 0, nbFailed = 0;
	/**
	 * Written by the Cancel button on the UI thread and polled by the background loop before each
	 * file.
	 */
	private boolean bCancelRequested = false;
	private int nResult = 0;
	private String sResult = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_albums);
		setTitle(R.string.albumactivity);
		init();
	}
	
	/**
	 * Replaces the album list on every call, so it also serves to refresh after a rebuild or an
	 * edit.
	 */
	void init() {
		stereoscopeapplication app = (stereoscopeapplication)getApplicationContext();
		albums = new ArrayList<StereoAlbum>();
		File dir = new File(app.rootfolder);
		File[] filelist = dir.listFiles();
		if (filelist == null || filelist.length == 0) {
			// Nothing to do
		} else {
			// String.compareTo is case-sensitive, so "Zoo" sorts before "alps".
			Arrays.sort(filelist, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return f1.getName().compareTo(f2.getName());
				} });
			
			File indexFile = new File(app.rootfolder + "/index.xml");
			if (indexFile.exists()) {
				int slash = app.rootfolder.lastIndexOf('/');
				// The root's album name is its last path segment: /sdcard/Stereo gives Stereo.
				String albumName = app.rootfolder.substring(slash + 1);
				StereoAlbum alb = new StereoAlbum(false, albumName, app.rootfolder);
				if (app.readIndexFile(alb, app.rootfolder)) {
					albums.add(alb);
				}
			}
			for (File path: filelist) {
				if (path.isDirectory() && !path.getName().equals("th") && !path.getName().equals("_webalbum")) {
					File subIndexFile = new File(path.getAbsolutePath() + "/index.xml");
					if (subIndexFile.exists()) {
						StereoAlbum alb = new StereoAlbum(false, path.getName(), path.getAbsolutePath());
						if (app.readIndexFile(alb, path.getAbsolutePath())) {
							albums.add(alb);
						}
					}
				}
			}
		}
		ListView listView = (ListView) findViewById(R.id.listviewperso);
		listView.setAdapter(new AlbumArrayAdapter(app, this, R.layout.displayitem, albums));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	
	/**
	 * Gives the progress maximum. It counts 1 for a non-empty root plus each subfolder other than
	 * th and _webalbum, whether or not it has an index, so a root with three such folders and a th
	 * folder counts 4.
	 */
	int countAlbums(stereoscopeapplication app) {
		int nbAlbums = 0;
		File dir = new File(app.rootfolder);
		File[] filelist = dir.listFiles();
		if (filelist != null && filelist.length > 0) {
			nbAlbums++;
			for (File path: filelist) {
				if (path.isDirectory() && !path.getName().equals("th") && !path.getName().equals("_webalbum"))
					nbAlbums++;
			}
		}
		return nbAlbums;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.albums, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bProcessed = true;
		
		stereoscopeapplication app = (stereoscopeapplication)getApplicationContext();
		switch (item.getItemId())
		{
			case R.id.action_goback:
				finish();
				break;
			case R.id.action_rebuild:
				// All shared state is reset before the task starts, since the fields keep their
				// values from the previous rebuild.
				bShowDialog = true;
				nb2Update = countAlbums(app);
				nResult = 0;
				sResult = "";
				bCancelRequested = false;
				new RebuildTaskAsync(DIALOG_REBUILD_PROGRESS).execute();
				break;
			case R.id.action_refresh:
				init();
				break;
			default:
				bProcessed = super.onOptionsItemSelected(item);
		}
		return bProcessed;
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		stereoscopeapplication app = (stereoscopeapplication)getApplicationContext();
      	StereoAlbum alb = albums.get(position);
      	if (alb != null) {
      		// The caller reads the choice from the application, as the result Intent carries no
      		// data.
      		app.theAlbum = alb;
      		Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
      	}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
		StereoAlbum alb = albums.get(position);
      	if (alb != null) {
      		AlbumInfoDialog dialog = new AlbumInfoDialog(this, (stereoscopeapplication)getApplicationContext(), position, alb);
      		dialog.setOwnerActivity(this);
      		dialog.show();
      	}
		// Consumed, so the tap that would choose the album and finish doesn't follow.
		return true;
	}
	
	void showInfo(String s, boolean bAppend) {
	}

	/**
	 * Builds a new dialog only while bShowDialog is set; otherwise returns the current
	 * mProgressDialog, which may be null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

			case DIALOG_REBUILD_PROGRESS:

				if (bShowDialog) {
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setMessage(getString(R.string.action_rebuilding));
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setMax(nb2Update);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
						// Only raises the flag: the scan stops at its next file and the folder in
						// progress isn't saved, while folders saved before stay saved.
						public void onClick(DialogInterface dialog, int which) {
							bCancelRequested = true;
						}
					});
					mProgressDialog.show();
				}
				return mProgressDialog;

			default:
				return null;
		}
	}

	class RebuildTaskAsync extends AsyncTask<String, Integer, String> {
		private int nMode = 0;
		/**
		 * Counts progress steps, one per folder scanned and one per album saved.
		 */
		private int iStep = 1;
		private String sInfo = "";

		RebuildTaskAsync(int id) {
			nMode = id;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			if (mProgressDialog != null)
				mProgressDialog.setMax(nb2Update);
			showDialog(DIALOG_REBUILD_PROGRESS);
		}

		protected String doInBackground(String... urls) {
			try {
				stereoscopeapplication app = (stereoscopeapplication)getApplicationContext();
				rebuildAlbums(app, app.rootfolder, 0);
			} catch (Exception ex) {
				// Any exception is kept in the shared fields and reported after the task on the UI
				// thread.
				nResult = ERROR_FATAL;
				sResult = "Fatal error: " + ex.getMessage();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			if (mProgressDialog != null) {
				mProgressDialog.setProgress(progress[0]);
				mProgressDialog.setMessage(sInfo);
			}
		}

		protected void onPostExecute(String s) {
			// removeDialog forgets the dialog, so the next rebuild builds a new one in onCreateDialog.
			removeDialog(DIALOG_REBUILD_PROGRESS);
			if (mProgressDialog != null)
				mProgressDialog.cancel();

			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();

				mProgressDialog = null;
				bShowDialog = false;

				if (sResult != null && sResult.length() > 0)
					showInfo(sResult, true);
				showInfo("getString(R.string.ready)", true);

				// A cancelled or failed rebuild leaves the list as it was.
				if (nResult == ERROR_OK)
					init();
			}
		}

		/**
		 * Scans one folder. It reads the folder's index to learn which pictures are already
		 * listed, adds each new .jpg, .jps or .mpo file, recurses into subfolders only at level 0,
		 * and saves the index only when something was added. An unreadable folder is skipped
		 * without a progress step.
		 */
		void rebuildAlbums(stereoscopeapplication app, String path, int nLevel) {

			File folder = new File(path);
			String name;
			if (folder.listFiles() == null)
				return;
			name = folder.getName();

			sInfo = getString(R.string.looking4pictures) + name;
			publishProgress(iStep);
			iStep++;

			StereoAlbum album = new StereoAlbum(false, name, path);
			boolean bNeedUpdate = false;
			// The result is ignored: a folder without an index starts empty, so every picture in
			// it counts as new.
			app.readIndexFile(album, path);
			List<File> listOfFiles = Arrays.asList(folder.listFiles());
			// Sorting by path adds new pictures in file-name order.
			Collections.sort(listOfFiles);

			for (File file : listOfFiles) {
				if (bCancelRequested) {
					bNeedUpdate = false;
					nResult = ERROR_CANCELLED;
					break;
				}
				// Extension matching is case-sensitive, so IMG.JPG is not picked up.
				if (file.isFile() && (file.getName().endsWith(".jpg") || file.getName().endsWith(".jps") || file.getName().endsWith(".mpo"))) {
					if (album.getPicture(file.getName()) == null) {
						System.out.println("\t" + path + " : " + file.getName());
						album.images.add(new StereoPicture(file.getAbsolutePath()));
						bNeedUpdate = true;
					}
				} else {
					// Only descend one level below the root folder
					if (nLevel == 0) {
						if (file.isDirectory() && !file.getName().equals("th") && !file.getName().equals("_webalbum")) {
							rebuildAlbums(app, path + "/" + file.getName(), nLevel + 1);
						}
					}
				}
			}
			if (!album.images.isEmpty() && bNeedUpdate) {
				sInfo = getString(R.string.saving_album) + name;
				publishProgress(iStep);
				iStep++;

				album.saveIndexFile(app, true);
			}
		}
	}
}
