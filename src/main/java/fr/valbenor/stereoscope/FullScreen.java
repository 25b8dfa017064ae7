/*
 * Full-screen viewer that shows one picture of a stereo album at a time. Each picture's left and
 * right halves are the two eyes, and the code turns them into the selected display format:
 * anaglyph, interlaced, parallel, side-by-side, top-and-bottom or 2D. On some devices it also
 * switches the screen's 3D hardware on and off. onCreate reads settings from the application
 * object, picks either an ImageSwitcher or a SurfaceView-based R3DImgTestView as the display,
 * wires touch, key, menu and media-session input, and calls loadImage. Navigation moves position
 * through album.images and calls loadImage, which scales the bitmap, passes it to the StereoMode_
 * converter for stereoMode and hands the result to the current view. m3DLibraryLoaded is set once
 * in onCreate, before the view is built, and selects the 3D path used by activate3DMode, the view
 * and loadImage; the lifecycle methods keep the slideshow flag, wake lock and barrier in step with
 * the activity being visible.
 */
package fr.valbenor.stereoscope;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.htc.view.DisplaySetting;
import com.lge.real3d.Real3D;
import com.lge.real3d.Real3DInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.Timer;
import java.util.TimerTask;

import static fr.valbenor.stereoscope.stereoscopeapplication.*;

/**
 * Implements ViewSwitcher.ViewFactory so the ImageSwitcher from the layout can ask makeView for
 * its image children.
 */
public class FullScreen extends CallableActivity implements  ViewSwitcher.ViewFactory {

	// misc
	private Surface surface3D = null;
	/**
	 * Starts false and is only ever assigned false, by the 3D calls when a class, a native library
	 * or another call fails.
	 */
	boolean s3DAvailable = false;
	/**
	 * Becomes true once the SurfaceView's surface exists and the DisplaySetting format was
	 * requested; loadImage draws on that path only after this.
	 */
	boolean bHTCCreated = false;
	int bgColor = Color.BLACK;
	/**
	 * Chooses the 3D path: 0 plain ImageSwitcher, 1 Real3D found on the class path, 2
	 * DisplaySetting, 3 barrier driven through device files. It must be set before the view is
	 * built, because the R3DImgTestView constructor reads it.
	 */
	int m3DLibraryLoaded = 0; 
	/**
	 * -1 means the barrier device has not been probed yet; activate3DMode replaces it with one of
	 * the PB3D_ constants on first use and keeps that value.
	 */
	int nBarrierType = -1;
	
	// album
	StereoAlbum album = null;
	/**
	 * Index into album.images; -1 makes loadImage keep the picture it already holds in pic.
	 */
	int position = 0; // current picture
	StereoPicture pic = null;
	/**
	 * Either the ImageSwitcher from the layout or an R3DImgTestView, depending on
	 * m3DLibraryLoaded; loadImage casts it to match.
	 */
	View theView = null;
	/**
	 * Taken from the intent extra albumislocal; chooses between app.theAlbum and app.webAlbum.
	 */
	boolean bAlbumIsLocal = true;

	// slideshow
	boolean bAutoSlideshow = false;

	// screenlock
	private PowerManager.WakeLock mWakeLock;
	
	// display parameters
	boolean bSwapLR = true; 		// swap left and right
	/**
	 * When true, loadImage doubles only the horizontal scale, stretching a half-width pair back to
	 * full proportions.
	 */
	boolean bHalfWidth = false;		// half width picture (TaB, SbS)
	int stereoMode;
	
	// screen
	int screenheight, screenwidth; // screen size;
	String picpathName = null; // complete pathName of the current picture

	// preferences
	stereoscopeapplication app = null;

	// touch management
	float downXValue, downYValue;
	long downTime;
	/**
	 * Minimum horizontal travel in pixels for a swipe, set in onCreate; a fifth of it is the
	 * movement that cancels a pending long click.
	 */
	int minMove = 0; 				// 1/8 screen width
	static final long dbclickdelay = 300;	// double click delay in ms
	static final long longclickdelay = 600;	// long click delay in ms
	int nAutoSlideshowInitDelay = 500;	// 1st time = 0.5s
	int nAutoSlideshowDelay;		// in millisecondes
	int nAutoHideDelay = 3000;			// delay before hiding action bar and menu bar
	Timer sstimer = null;			// to play the diashow sequence
	Timer autoHideTimer = null;		// to hide action bar and menu bar
	/**
	 * Set by a swipe that changed picture or by finger movement; onLongClick reads it to suppress
	 * the info popup and then clears it.
	 */
	boolean bCancelLongClick = false; // cancel next long click action

	// gadmei3D
	static final String gadmei3DFile1 = "/sys/class/enable3d/enable-3d";
	static final String gadmei3DFile2 = "/sys/class/twx3d/lense";

	// for dromax 3D
	static final String dromax3DFile1 = "/proc/driver/lcm_3d";
	
	// for truly 3D
	static final String trulyFile = "/dev/mi3d_tn_ctrl";

	/**
	 * Command codes that activate3DMode writes as a single character to trulyFile.
	 */
	private static final int MI3D_SET_VERTICAL_TN_ON = 32;	
	private static final int MI3D_SET_HORIZONTAL_TN_ON = 64;	
	private static final int MI3D_SET_TN_OFF = 16;
	
	/**
	 * Pixel gaps copied from the application settings, before the first eye, after the second and
	 * between them; used by StereoMode_Parallel and StereoMode_SbS.
	 */
	private int _nLeftMargin = 0;
	private int _nRightMargin = 0;
	private int _nCenterMargin = 0;	
	
	/**
	 * Double-tap state shared by the main view and popup listeners: a second ACTION_DOWN within
	 * dbclickdelay ms of touchtime counts as a double tap.
	 */
	boolean firstTouch = false;		// first time touch
	long touchtime = 0; 			// touch time
	MediaSession mediasession = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point ptSize = new Point();
		Point ptRealSize = new Point();
		
		// getSize gives the area usable by the app; from API 17 getRealSize replaces it with the
		// full physical size, so pictures are scaled to the whole screen. Before API 13 the
		// deprecated getWidth and getHeight are used.
		if (Build.VERSION.SDK_INT >= 13) {
			display.getSize(ptSize);
			screenwidth = ptSize.x; screenheight = ptSize.y;
			if (Build.VERSION.SDK_INT >= 17) {
				display.getRealSize(ptRealSize);
				
				screenwidth = ptRealSize.x; screenheight = ptRealSize.y;
			}
		}
		else {
		    screenwidth = display.getWidth ();  // deprecated
		    screenheight = display.getHeight();
		}

		// Example: a 1920-pixel-wide screen gives minMove 240, so a swipe must cover more than 240
		// pixels horizontally.
		minMove = screenwidth / 8;

		app = (stereoscopeapplication) getApplicationContext();
		
		bAutoSlideshow = false;
		// Display settings start from the application-wide preferences; saved state below
		// overrides three of them after the activity is recreated.
		bSwapLR = app.bSwapLR;
		bHalfWidth = app.bHalfWidth;
		stereoMode = app.stereoMode;
		
		_nLeftMargin = app._nLeftMargin ;
		_nRightMargin = app._nRightMargin ;
		_nCenterMargin = app._nCenterMargin ;		
		
		nAutoSlideshowDelay = app.nAutoSlideshowDelay; 

		// restore saved state
		if (savedInstanceState != null) {
			// These keys must match those written in onSaveInstanceState.
			bAutoSlideshow = savedInstanceState.getBoolean("AutoSlideshow");
			bSwapLR = savedInstanceState.getBoolean("SwapLR");
			stereoMode = savedInstanceState.getInt("StereoMode");
		}

		// Each 3D mode forces landscape. For STEREO_LGREAL3D, probing the Real3D class chooses
		// between path 1 and path 0; if the class is absent, the plain ImageSwitcher is used and
		// stereoMode stays unchanged.
		if (stereoMode == STEREO_LGREAL3D) { // activate 3D for LG / BOM
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			try {
				Class.forName("com.lge.real3d.Real3D");
				m3DLibraryLoaded = 1; // library is loaded
			} catch (ClassNotFoundException e) {
				m3DLibraryLoaded = 0; // library is NOT loaded
			}
		} 
		else if (stereoMode == STEREO_HTC3D) { // activate 3D for HTC
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			m3DLibraryLoaded = 2;
		}
		else if (stereoMode == STEREO_GADMEI) { // VERTICAL Interlaced 3D
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			m3DLibraryLoaded = 3;
			// The barrier is switched on at once; onResume switches it on again through
			// usesBarrier.
			activate3DMode(true);
		}
		
		setFullscreen();
		
		// Paths 0 and 3 use the ImageSwitcher from the layout; paths 1 and 2 need a SurfaceView
		// whose surface carries the 3D format.
		if (m3DLibraryLoaded == 0 || m3DLibraryLoaded == 3) {
			setContentView(R.layout.fullscreen);
			theView = this.findViewById(R.id.ImageSwitcher01);
			theView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		} 
		else { // for R3D
			theView = new R3DImgTestView(this);
			FrameLayout layout = new FrameLayout(this);
			layout.addView(theView);
			setContentView(layout);
		}
		
		// A second tap within dbclickdelay goes back if it lands in the left third of the screen
		// and forward otherwise. A mostly horizontal release beyond minMove goes back when moving
		// right and forward when moving left. A release held 300 to 600 ms without navigating
		// opens the options menu. A plain ACTION_DOWN returns false, so the view's own long-click
		// detection still runs.
		theView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent evt) {
				boolean bOK = false;
				
				switch (evt.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Double Clic Management
					if (firstTouch == true && (evt.getEventTime() - touchtime) <= dbclickdelay) {
						firstTouch = false;

						if (evt.getX() < (screenwidth / 3))
							prevImage(true);
						else
							nextImage(true);
						bOK = true;
					}
					else {
						firstTouch = true; // finger touch the screen
						touchtime = evt.getEventTime();
					}
					// wait for next action
					downXValue = evt.getX();
					downYValue = evt.getY();
					downTime = evt.getEventTime();
					
					break;
				case MotionEvent.ACTION_UP:
					// Mini Gestures Management
					float dx = evt.getX() - downXValue;
					float dy = evt.getY() - downYValue;
					
					// Example on a 1920-wide screen: dx 300 and dy 40 is horizontal and exceeds
					// 240, so prevImage runs; bCancelLongClick then records whether the picture
					// actually changed.
					if (Math.abs(dx) > Math.abs(dy)) {
						if (dx > minMove)
							bOK = prevImage(true);
						else if (dx < -minMove)
							bOK = nextImage(true);
						
						bCancelLongClick = bOK;
					}

					if (!bOK) {
						// Long Clic Management
						long k = evt.getEventTime() - downTime;
						if (k > dbclickdelay && k < longclickdelay) {
							// sendKeyDownUpSync runs on its own thread here, as for the M key in
							// onKeyDown.
							new Thread(new Runnable() {
								public void run() {
									new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
								}
							}).start();
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Moves are consumed. Moving more than minMove / 5 pixels, 48 on a 1920-wide
					// screen, marks the touch as a drag, so its long click is ignored.
					bOK = true;
					dx = evt.getX() - downXValue;
					dy = evt.getY() - downYValue;
					
					// filter virtual click
					if (Math.abs(dx) > (minMove / 5) || Math.abs(dy) > (minMove / 5))
						bCancelLongClick = true;
					break;
				}
				
				return bOK;
			}
		});

		// Shows the picture info only when no swipe or drag came before, then resets the flag for
		// the next touch; returning false leaves the event unconsumed.
		theView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				if (bCancelLongClick == false)
					showPictureInfo();
				bCancelLongClick = false;

				return false;
			}
		});
	

		if (m3DLibraryLoaded == 0 || m3DLibraryLoaded == 3) {
			// Only reached on paths 0 and 3, where theView is the layout's ImageSwitcher;
			// setFactory must run before any image is set.
			ImageSwitcher iSwitcher = (ImageSwitcher) theView;
			iSwitcher.setFactory(this);
			// OPTIONAL if you want to show an animation at the image changes
			if (app.bUseTransitions) {
				iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				iSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			}
		}
		
		// Ticks every nAutoSlideshowDelay ms after a first wait of nAutoSlideshowInitDelay. Each
		// tick advances only while bAutoSlideshow is true, so toggling the flag starts and stops
		// the slideshow without touching the timer. scheduleAtFixedRate rejects a period of zero
		// or less, so the stored delay must be positive.
		sstimer = new Timer();
		sstimer.scheduleAtFixedRate(new Action(), nAutoSlideshowInitDelay, nAutoSlideshowDelay);

		// The extras must be present: albumislocal chooses the album and imageposition the first
		// picture; saved state overrides the position after recreation.
		Bundle bundle = this.getIntent().getExtras();
		bAlbumIsLocal = bundle.getBoolean("albumislocal");
		album = (bAlbumIsLocal ? app.theAlbum : app.webAlbum);
		
		position = bundle.getInt("imageposition");
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("imageposition");
		}
		
		// The session needs API 21. Its onPause callback toggles the automatic slideshow, and the
		// play key is only logged.
		if (app.bUseMediaButtons && Build.VERSION.SDK_INT >= 21) {
			mediasession=new MediaSession(getApplicationContext(), "TAG");
		    mediasession.setCallback( new MediaSession.Callback(){
		    	
		    	@Override
		    	public boolean onMediaButtonEvent (Intent mediaButtonIntent) {
		    		String intentAction = mediaButtonIntent.getAction() ;   
		    		if(Intent.ACTION_MEDIA_BUTTON.equals(intentAction)){
		    			Log.i("TAG","GOT EVENT");

		    			KeyEvent event = (KeyEvent) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		    			int keycode = event.getKeyCode();
		    			if (KeyEvent.KEYCODE_MEDIA_PLAY == keycode)
		    				Log.i("TAG", "media_play");
		    		}
		    		
		    		return super.onMediaButtonEvent(mediaButtonIntent);
		    	}

		    	@Override
		    	public void onPause () {
		    		bAutoSlideshow = !bAutoSlideshow;
		    	}
		    } 
			);
		    
		    // The advertised actions and the playing state tell the system what the session
		    // responds to; the picture position is passed as the playback position.
		    mediasession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS| MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			mediasession.setActive(true);
		    
			// Required in order to tell user what it possible
			PlaybackState state = new PlaybackState.Builder()
				    .setActions(
				            PlaybackState.ACTION_PLAY
				            | PlaybackState.ACTION_PAUSE 
	                        | PlaybackState.ACTION_PLAY_PAUSE
				            | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
				            | PlaybackState.ACTION_SKIP_TO_NEXT
				            | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
				    .setState(PlaybackState.STATE_PLAYING, position, 1, SystemClock.elapsedRealtime())
			    .build();
			   mediasession.setPlaybackState(state);
		}
		
		// The first display never downloads, even when the picture has a URL; navigation passes
		// true.
		loadImage(false);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	

        // remove the popup
        hidePictureInfo();
        
		// Cancelling both timers ends their threads, so no tick runs against the destroyed
		// activity.
		if (sstimer != null)
			sstimer.cancel();
		if (autoHideTimer != null)
			autoHideTimer.cancel();

		// The wake lock and the barrier (mode 13, or 11 once side-by-side was picked on a barrier)
		// are released here as well as in onPause.
		setScreenLock(false);
		if (usesBarrier())
			activate3DMode(false);

		// The session exists only on API 21 and later with media buttons enabled, hence the null
		// check.
		if (Build.VERSION.SDK_INT >= 21 && this.mediasession != null)
			this.mediasession.release();		
	}

	/**
	 * The barrier is on in mode 13, and in mode 11 once side-by-side was picked on a barrier
	 * (m3DLibraryLoaded == 3).
	 */
	private boolean usesBarrier() {
		return stereoMode == STEREO_GADMEI || (stereoMode == STEREO_LGREAL3D && m3DLibraryLoaded == 3);
	}

	@Override 
	protected void onRestart() {
		super.onRestart();     
	}     
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Read back both in onCreate and in onRestoreInstanceState.
	    outState.putInt("imageposition", position);
	    outState.putBoolean("AutoSlideshow", bAutoSlideshow);
	    outState.putBoolean("SwapLR", bSwapLR);
	    outState.putInt("StereoMode", stereoMode);
	    super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, repeating the values onCreate already read from the same bundle.
		position = savedInstanceState.getInt("imageposition");
		bAutoSlideshow = savedInstanceState.getBoolean("AutoSlideshow");
		bSwapLR = savedInstanceState.getBoolean("SwapLR");
		stereoMode = savedInstanceState.getInt("StereoMode");
		super.onRestoreInstanceState(savedInstanceState);
	}
		
	@Override
	protected void onPause() {
		bAutoSlideshow = false; // reset the automatic slideshow (battery save)
		// The wake lock stays off after resuming as well, until the slideshow is started again;
		// only the barrier is switched back on in onResume.
		setScreenLock(false);
		if (usesBarrier())
			activate3DMode(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		bAutoSlideshow = false; // reset the automatic slideshow (battery save)
		setScreenLock(false);
		if (usesBarrier())
			activate3DMode(true);
		
		doHideUI();

		// The listener shows the action bar again whenever the status bar comes back, and hides
		// everything once it is hidden again.
		if (Build.VERSION.SDK_INT >= 16) {
	        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
	        	(new View.OnSystemUiVisibilityChangeListener() {
	            @Override
	            public void onSystemUiVisibilityChange(int visibility) 
	            {
	            	if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
	            		// UI back to normal mode
	            		if (getActionBar() != null)
	            			getActionBar().show();
	            	} else {
	            		doHideUI();
	            	}
	            }
	        });
		}
		
		super.onResume();
	}
	
	public void doHideUI() {
		// From API 16, hides the status and navigation bars and lays content out behind them; with
		// the immersive flag the bars come back on an edge swipe, which the listener in onResume
		// handles.
		if (Build.VERSION.SDK_INT >= 16) {
			int mUIFlag = 
					View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					;
			getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
			if (getActionBar() != null)
				getActionBar().hide();
		}
	}
	
	protected void setScreenLock(boolean on) {
		// Does nothing unless the keep-on preference is set.
		stereoscopeapplication app = (stereoscopeapplication) getApplicationContext();

		if (app.bKeepOn) {
			// Created lazily and dropped on release, so each acquire works on a new lock that is
			// held once.
			if (mWakeLock == null) {
				PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				mWakeLock = manager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE), "Stereoscope");
			}

			if (on) {
				mWakeLock.acquire();
				mWakeLock.isHeld();
			} else {
				// Guarded by isHeld because releasing a lock that is not held throws.
				if (mWakeLock.isHeld())
					mWakeLock.release();
				mWakeLock = null;
			}
		}
	}

	/**
	 * Moves one picture back, wrapping from the first to the last when bRoll is set, and returns
	 * true only if position changed. With 5 pictures, position 0 becomes 4. With one picture,
	 * wrapping lands on the same index, so nothing is reloaded and false is returned.
	 */
	private boolean prevImage(boolean bRoll) {
		int oldPos = position;
		
		// take care of navigation
		if (position > 0) 
			position--;
		else if (bRoll)
			position = 	album.images.size()	- 1;

		// A change reloads with download enabled and, if the info popup was open, rebuilds it for
		// the new picture.
		if (position != oldPos) {
			doHideUI();
			loadImage(true);
			if (bPopupInfo == true)
				showPictureInfo();
		}
		else
			return false;

		return true;
	}

	/**
	 * Mirror of prevImage: moves forward and wraps from the last picture to index 0.
	 */
	private boolean nextImage(boolean bRoll) {
		int oldPos = position;

		if (position < album.images.size() - 1) 
			position++;
		else if (bRoll)
			position = 0;

		if (position != oldPos) {
			doHideUI();
			loadImage(true);
			if (bPopupInfo == true)
				showPictureInfo();
		}
		else
			return false;

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			prevImage(true);
		} 
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_SPACE) {
			nextImage(true);
		} 
		else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_C) {
			// Center or C toggles the info popup, with bPopupInfo as the current state.
			if (bPopupInfo == false) {
				// create the popup
				showPictureInfo();
			}
			else {
				hidePictureInfo();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_A) {
			doAutoSlideshow();
		} 
		else if (keyCode == KeyEvent.KEYCODE_X) {
			doSwapLR();
		} 
		else if (keyCode == KeyEvent.KEYCODE_Q || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			hidePictureInfo();
			finish();
		} 
		else if (keyCode == KeyEvent.KEYCODE_M) {
			// key injection must not run on the UI thread
			new Thread(new Runnable() {
				public void run() {
					new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
				}
			}).start();
		} 

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clearing bPopupInfo also stops prevImage and nextImage from reopening the popup on the next
	 * picture.
	 */
	protected void hidePictureInfo() {
		if (mPopupInfo != null) {
			mPopupInfo.dismiss();
		}
		mPopupInfo = null;
		bPopupInfo = false;
	}

	/**
	 * Stays true after showPictureInfo even when the picture had no info, so navigation keeps
	 * trying the following pictures.
	 */
	private boolean bPopupInfo = false;
	private PopupWindow mPopupInfo = null;
	private View popupView = null;
	
	/**
	 * Dismisses the popup when run; unlike hidePictureInfo, it leaves mPopupInfo and bPopupInfo
	 * unchanged.
	 */
	class DismissPopup implements Runnable {
		public void run()
		{
			if (mPopupInfo != null) {
				mPopupInfo.dismiss();
			}
		}
	}
	
	/**
	 * Replaces any open popup with one showing the picture's HTML info over the whole screen. The
	 * layout depends on the mode: popup_info2 for STEREO_PARALLEL and STEREO_SBSHW, popup_info3
	 * for STEREO_TABHH and popup_info1 otherwise. Returns true when a popup was shown and false
	 * when the picture has no info.
	 */
	protected boolean showPictureInfo() {
		// close the popup if any
		hidePictureInfo();
		
		bPopupInfo = true;
		
		// display info if available
		if (pic != null && pic.hasInfo()) {
			// Html.fromHtml turns the info into styled text, and LinkMovementMethod makes its
			// links clickable.
			Spanned sInfo = Html.fromHtml(pic.getInfo());
			
	        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        
	        if (stereoMode == STEREO_PARALLEL || stereoMode == STEREO_SBSHW)
	        	popupView = inflater.inflate(R.layout.popup_info2, null, false);
	        else if (stereoMode == STEREO_TABHH)
	        	popupView = inflater.inflate(R.layout.popup_info3, null, false);
	        else
	        	popupView = inflater.inflate(R.layout.popup_info1, null, false);
	        	
	        // Sized to the full screen, so it covers the picture; tapping either text view closes
	        // it.
	        mPopupInfo = new PopupWindow(popupView, screenwidth, screenheight, true);
	        
	        TextView tv = (TextView)popupView.findViewById(R.id.infotext);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
	        tv.setText(sInfo);
	        tv.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	hidePictureInfo();
	            };
         	});
     
	        // Only some layouts have infotext2; when present it gets the same text and the same
	        // click handler.
	        tv = (TextView) popupView.findViewById(R.id.infotext2);
	        if (tv != null)
	        {
	        	tv.setMovementMethod(LinkMovementMethod.getInstance());
		        tv.setText(sInfo);
		        tv.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	hidePictureInfo();
		            };
	         	});
	        }
	        // gestures management
	        popupView.setOnTouchListener(new View.OnTouchListener() {
				// Same gesture logic as theView's listener, sharing its fields, so swipes, double
				// taps and the menu tap still work while the popup covers the picture.
				public boolean onTouch(View v, MotionEvent evt) {
					boolean bOK = false;
					
					switch (evt.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Double Clic Management
						if (firstTouch == true && (evt.getEventTime() - touchtime) <= dbclickdelay) {
							firstTouch = false;

							if (evt.getX() < (screenwidth / 3))
								prevImage(true);
							else
								nextImage(true);
							bOK = true;
						}
						else {
							firstTouch = true; // finger touch the screen
							touchtime = evt.getEventTime();
						}
						// wait for next action
						downXValue = evt.getX();
						downYValue = evt.getY();
						downTime = evt.getEventTime();
						
						break;
					case MotionEvent.ACTION_UP:
						// Mini Gestures Management
						float dx = evt.getX() - downXValue;
						float dy = evt.getY() - downYValue;
						
						if (Math.abs(dx) > Math.abs(dy)) {
							if (dx > minMove)
								bOK = prevImage(true);
							else if (dx < -minMove)
								bOK = nextImage(true);
							
							bCancelLongClick = bOK;
						}

						if (!bOK) {
							// Long Clic Management
							long k = evt.getEventTime() - downTime;
							if (k > dbclickdelay && k < longclickdelay) {
								new Thread(new Runnable() {
									public void run() {
										new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
									}
								}).start();
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						bOK = true;
						dx = evt.getX() - downXValue;
						dy = evt.getY() - downYValue;
						
						// filter virtual click
						if (Math.abs(dx) > (minMove / 5) || Math.abs(dy) > (minMove / 5))
							bCancelLongClick = true;
						break;
					}
					
					return bOK;
				}
			});
	        
			// Made non-focusable before showing, so key events keep reaching onKeyDown and
			// dispatchKeyEvent.
			mPopupInfo.setOutsideTouchable(true);
			mPopupInfo.setFocusable(false);
			
			mPopupInfo.showAtLocation(theView, Gravity.TOP, 0, 0); 
			return true;
        }
		
		return false;
	}

	// 3D constants for LG & HTC
	private int S3D_Type = Real3D.REAL3D_TYPE_NONE;

	/**
	 * Values that nBarrierType takes after autodetection.
	 */
	static final int PB3D_NONE = 0;
	static final int PB3D_GADMEI1 = 1;
	static final int PB3D_GADMEI2 = 2;
	static final int PB3D_DROMAX = 3;
	static final int PB3D_TRULY = 4;
	

	/**
	 * Set by the R3DImgTestView constructor on path 1 and cast back to Real3D wherever it is used.
	 */
	private Object mReal3D = null;
	/**
	 * Switches the display's 3D mode on or off along the path in m3DLibraryLoaded and does nothing
	 * on path 0. A missing class, a missing native library or any other exception is swallowed and
	 * sets s3DAvailable to false.
	 */
	public void activate3DMode(boolean bActivate) {
		try {
			if (m3DLibraryLoaded == 1) { // LG
				if (bActivate == false)
					S3D_Type = Real3D.REAL3D_TYPE_NONE; // normal mode
				else
		        	S3D_Type = Real3D.REAL3D_TYPE_SS; // 3D mode
				((Real3D) mReal3D).setReal3DInfo(new Real3DInfo(true, S3D_Type, Real3D.REAL3D_ORDER_LR));
			} else if (m3DLibraryLoaded == 2) { // HTC
				DisplaySetting.setStereoscopic3DFormat(surface3D, bActivate ? 1 : 0);
			} else if (m3DLibraryLoaded == 3) { 
				// Probes the device files in a fixed order and stores the first one found, so
				// detection runs once per activity; if none exists, PB3D_NONE is stored and later
				// calls write nothing.
				if (nBarrierType == -1) { // need autodetect
					nBarrierType = PB3D_NONE;
					
					File f3D = new File(gadmei3DFile1);
					if (f3D.exists()) 
						nBarrierType = PB3D_GADMEI1;
					else {
						f3D = new File(dromax3DFile1);
						if (f3D.exists())
							nBarrierType = PB3D_DROMAX;
						else {
							f3D = new File(trulyFile);
							if (f3D.exists())
								nBarrierType = PB3D_TRULY;
						}
					}
				}
				if (nBarrierType != PB3D_NONE) {
					try {
						if (nBarrierType == PB3D_GADMEI1) {
							if (bActivate == true) {
								// The support3d system property picks between two command formats
								// for gadmei3DFile1; switching off writes 0 to both files.
								if (SystemPropertiesProxy.get(this, "ro.product.build.support3d").equals("mult")) {
									writeFile(gadmei3DFile1, "2 4");
								}
								else {
									writeFile(gadmei3DFile1, "1");
									writeFile(gadmei3DFile2, "1");
								}
							} else {
								writeFile(gadmei3DFile1, "0");
								writeFile(gadmei3DFile2, "0");
							}
						}
						else if (nBarrierType == PB3D_DROMAX) {
							writeFile(dromax3DFile1, bActivate ? "1" : "0");
						}
						else if (nBarrierType == PB3D_TRULY) {
							// Writes one character whose code is the command constant:
							// MI3D_SET_VERTICAL_TN_ON when the screen is wider than tall,
							// MI3D_SET_HORIZONTAL_TN_ON otherwise, and MI3D_SET_TN_OFF to switch
							// off.
							writeFile(trulyFile, bActivate ? ""+(char)(screenwidth > screenheight ? MI3D_SET_VERTICAL_TN_ON : MI3D_SET_HORIZONTAL_TN_ON) : ""+(char)MI3D_SET_TN_OFF);
						}					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (NoClassDefFoundError e) {
			s3DAvailable = false;
		} catch (UnsatisfiedLinkError e) {
			s3DAvailable = false;
		}
		catch (Exception e) {
			s3DAvailable = false;
		}
	}

	/**
	 * Writes value as the whole content of filename and closes the writer through
	 * try-with-resources; any failure is logged and reported as false instead of being thrown.
	 */
	protected boolean writeFile(String filename, String value) {
		try (FileWriter fstream = new FileWriter(filename)) {
			fstream.write(value);
		} catch (Exception e) {
			e.printStackTrace();
			// catches all errors
			return false;
		}
    	
		return true;
	}

	/**
	 * Called by the ImageSwitcher for each child it needs; each child fills the switcher and fits
	 * the picture inside it with its aspect ratio kept.
	 */
	@Override
	public View makeView() {
		ImageView iView = new ImageView(FullScreen.this);
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		iView.setBackgroundColor(bgColor);
		
		return iView;
	}

	/**
	 * Loads album.images[position], scales and converts it for stereoMode, and shows it. With
	 * bDownloadIt and a non-empty URL, a missing local file goes to app.downloadThisFile with this
	 * activity passed along instead of being shown, while an existing file is shown through a
	 * recursive call without download. Returns false only after an error dialog when loading,
	 * conversion or display threw.
	 */
	public boolean loadImage(boolean bDownloadIt) {
		if (position != -1) {
			pic = album.images.get(position);
			picpathName = pic.getPathName();
		}
		
		// When position is -1, pic must already hold a picture from an earlier call.
		if (bDownloadIt && pic.getURL() != null && pic.getURL().length() > 0) {
			stereoscopeapplication app = (stereoscopeapplication) getApplicationContext();
			File curFile = new File(pic.getPathName());
			if (curFile.isFile() == false)
				app.downloadThisFile(pic.getURL(), pic.getPathName(), false, R.string.dnpicture, this);
			else
				loadImage(false);
		}
		else {
			String sDebugInfo = "";
			try {
				// Load the picture file
				Bitmap mBitmap = null;
				// picresize is 1 for STEREO_PARALLEL, whose output keeps both halves, and 2 for
				// the other modes, whose output is about half the input width. It also sets the
				// third LoadBitmap argument to 2 or 1.
				int picresize = 1;
				
				if (stereoMode != STEREO_PARALLEL)
					picresize++;
				
				mBitmap = stereoscopeapplication.LoadBitmap(this, picpathName, 3 - picresize, false);
						
				// zoom the picture to fit the screen
				int pic_width = mBitmap.getWidth();
				int pic_height = mBitmap.getHeight();
	
				// Example: a 3000x1000 picture on a 1920x1080 screen in parallel mode gives
				// 1920/3000 = 0.64 against 1.08, so both scales become 0.64. In other modes the
				// width term is 1920/1500 = 1.28, so both become 1.08. pic_width / picresize is
				// integer division.
				float scaleWidth = (float) screenwidth / (pic_width / picresize);
				float scaleHeight = (float) screenheight / pic_height;
				// keep ratio
				if (scaleWidth < scaleHeight)
					scaleHeight = scaleWidth;
				else
					scaleWidth = scaleHeight;
	
				// Doubling only the horizontal scale stretches a half-width picture back to full
				// proportions.
				if (bHalfWidth)
					scaleWidth *= 2;

				// Rescaling happens here only when shrinking, for half-width pictures and for the
				// listed modes; otherwise the full-size bitmap is converted and the view scales
				// the result.
				if (bHalfWidth || scaleWidth < 1 || stereoMode == STEREO_GADMEI || stereoMode == STEREO_HINTERLACED || stereoMode == STEREO_VINTERLACED
						|| stereoMode == STEREO_SBSHW || stereoMode == STEREO_TABHH || stereoMode == STEREO_HTC3D) { // optimization
					int nw = Math.round(pic_width * scaleWidth);
					int nh = Math.round(pic_height * scaleHeight);
					
					// ensure width is even number
					int nwOrg = nw;
					
					int a1 = (nw & 1);
					int a3 = (nw & 3);
					int a7 = (nw & 7);
						
					// The width is rounded up to even so both halves get the same number of
					// columns. For interlaced modes it is then rounded up to a multiple of 4 and
					// of 8. Example: 1626 stays even, becomes 1628 and then 1632, giving halves of
					// 816 columns that StereoMode_VInterlaced can walk in pairs.
					if (a1 != 0) nw += (2 - a1);

					if (stereoMode == STEREO_VINTERLACED || stereoMode == STEREO_GADMEI)
						if ((nw & 3) != 0) nw += (4 - (nw & 3));

					if (stereoMode == STEREO_VINTERLACED || stereoMode == STEREO_GADMEI)
						if ((nw & 7) != 0) nw += (8 - (nw & 7));
					
					// In STEREO_GADMEI the width is capped at twice the screen width, one screen
					// width per eye.
					if (stereoMode == STEREO_GADMEI)
						if (nw > screenwidth * 2) nw = screenwidth * 2;

					mBitmap = Bitmap.createScaledBitmap(mBitmap, nw, nh, true);
	
					// The debug text records the size change; a3 and a7 come from the width before
					// rounding.
					if (app.bDebug == true) {
						sDebugInfo = sDebugInfo + "Screen: " + screenwidth
								+ " x " + screenheight + "  SDK=" + Build.VERSION.SDK_INT + "\nImage: " + pic_width
								+ "x" + pic_height + " --> " + nw + " x " + nh + "\nnwOrg="+nwOrg+" &3="+a3+" &7="+a7;
						pic.setDebugInfo(sDebugInfo);
					}
				}
				else if (app.bDebug == true) {
					// Without rescaling, the debug text goes to a toast instead of the picture
					// info.
					sDebugInfo = sDebugInfo + "Screen: " + screenwidth
							+ " x " + screenheight + "  SDK=" + Build.VERSION.SDK_INT + "\nImage: " + pic_width +
							"x" + pic_height;
			        Toast	my_message = Toast.makeText(this, sDebugInfo, Toast.LENGTH_SHORT);
			        my_message.show();
				}
				
				Bitmap newbm = null;
				
				long l = 0;
				long beginCalc = System.currentTimeMillis();

				// Each eye is the left or right half of the bitmap, and the converter builds the
				// frame for the mode. All colour-anaglyph modes share one converter, which
				// branches again on stereoMode.
				switch (stereoMode) {
				case STEREO_PARALLEL:
					newbm = StereoMode_Parallel( mBitmap);
					break;
				case STEREO_HINTERLACED:
					newbm = StereoMode_HInterlaced( mBitmap);
					break;
				case STEREO_VINTERLACED:
				case STEREO_GADMEI: // v interlaced with 3D barrier
					newbm = StereoMode_VInterlaced( mBitmap);
					break;
				case STEREO_SBSHW: // SbS
				// The hardware 3D modes reuse the screen-sized side-by-side frame.
				case STEREO_LGREAL3D: // for LG / BOM
				case STEREO_HTC3D: // for HTC
					{
						newbm = StereoMode_SbS(mBitmap, 
								screenwidth, 
								screenheight);
						break;
					}
					
				case STEREO_TABHH: // Tab
					newbm = StereoMode_TaB(mBitmap,
							screenwidth, 
							screenheight);
					break;
				case STEREO_ANAGLYPH:
				case STEREO_ANAGLYPHYB:
				case STEREO_ANAGLYPHGM:
					newbm = StereoMode_AnaglyphDubois(mBitmap);
					break;
				case STEREO_ANAGLYPHRCBW:
					newbm = StereoMode_AnaglyphDubois(mBitmap);
					break;
				case STEREO_ANAGLYPHRCHC:
					newbm = StereoMode_AnaglyphDubois(mBitmap);
					break;
				case STEREO_2D:
					newbm = StereoMode_2D( mBitmap);
					break;
				}
		
				l = System.currentTimeMillis() - beginCalc + l;
				// Paths 1 and 2 draw onto the SurfaceView. Path 2 draws only once the surface is
				// ready; otherwise surfaceCreated draws the stored bitmap later.
				if (m3DLibraryLoaded != 0 && m3DLibraryLoaded != 3) {
					((R3DImgTestView) theView).setBmp(newbm);
					// 3D mode
					if (m3DLibraryLoaded == 1
							|| (m3DLibraryLoaded == 2 && surface3D != null && bHTCCreated)) {
						((R3DImgTestView) theView).draw();
					}
				} else {
					((ImageSwitcher) theView)
						.setImageDrawable(new BitmapDrawable(
								getResources(), newbm));
				}
			} catch (Exception e) {
				// Any exception while loading or converting ends in this modal dialog, whose only
				// button finishes the activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(e.toString())
						.setCancelable(false)
						.setNeutralButton(R.string.quit,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										FullScreen.this.finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				return false;
			}
		}

		return true;
	}

	/**
	 * Coefficient tables for StereoMode_AnaglyphDubois, scaled by 10000. Each row gives one output
	 * channel, red, green then blue, as weights of left red, green, blue and then right red,
	 * green, blue. Row 0 of iDubois sums to 10000, so a white pixel in both eyes keeps a red of
	 * 255.
	 */
	final static int[][] iDubois = {
		{ 4561, 5005, 1764, 	-435, -879, -16},
		{ -401, -378, -158, 	3785, 7336, -1845},
		{ -152, -206, -55, 		-722, -1130, 12264}
	};

	final static int[][] iDuboisYB = {
		{10000, 0, 0, 		0, 0, 0},
		{0, 9000, 1000,		0, 0, 0},
		{0, 0, 1000, 		3000, 5900, 4000}
	};
	final static int[][] iDuboisGM = {
		{ -380,  400, -160, 7340, 3780, -180},
		{ 5000, 4560, 1760, -880, -430,  -20},
		{ -210, -150,  -50,-1130, -720,12260}
	};
	
	/**
	 * Merges the two halves of a side-by-side bitmap into a half-width anaglyph. Each result is
	 * written over the left-eye pixel in pix, and the new bitmap is read from the left half using
	 * the full-width stride.
	 */
	public Bitmap StereoMode_AnaglyphDubois(Bitmap mBitmap) {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int wa = w / 2;
		int pix[] = new int[w * h];
		int[][] db = {{0},{0},{0}};
		
		mBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		
		int rgbL, rgbR, la,ra, lb, lg, lr, rb, rg, rr, dar, dag, dab;
		int i, index;
		
		// Matrix modes pick their table by stereoMode and apply it to each left/right pixel pair;
		// the sums are divided by 10000 and clamped to 0 to 255.
		if (stereoMode == STEREO_ANAGLYPH || stereoMode == STEREO_ANAGLYPHYB || stereoMode == STEREO_ANAGLYPHGM) {
			db = (stereoMode == STEREO_ANAGLYPH ? iDubois 
					: (stereoMode == STEREO_ANAGLYPHYB ? iDuboisYB : iDuboisGM));
			
			if (bSwapLR == false) { 
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < wa; x++) {
						index = y * w + x;
						rgbL = pix[index];
						lr = (rgbL >> 16) & 0x000000FF;
						lg = (rgbL >> 8) & 0x000000FF;
						lb = rgbL & 0x000000FF;
			
						rgbR = pix[index + wa];
						rr = (rgbR >> 16) & 0x000000FF;
						rg = (rgbR >> 8) & 0x000000FF;
						rb = rgbR & 0x000000FF;
						
						dar = (db[0][0]*lr+db[0][1]*lg+db[0][2]*lb+db[0][3]*rr+db[0][4]*rg+db[0][5]*rb)/10000;
						dag = (db[1][0]*lr+db[1][1]*lg+db[1][2]*lb+db[1][3]*rr+db[1][4]*rg+db[1][5]*rb)/10000;
						dab = (db[2][0]*lr+db[2][1]*lg+db[2][2]*lb+db[2][3]*rr+db[2][4]*rg+db[2][5]*rb)/10000;
		
						dar = (dar > 255 ? 255 : (dar < 0 ? 0 : dar));
						dag = (dag > 255 ? 255 : (dag < 0 ? 0 : dag));
						dab = (dab > 255 ? 255 : (dab < 0 ? 0 : dab));
						
						i = 0xFF000000 | (dar << 16) | (dag << 8) | (dab << 0);
								
						pix[index] = i;
					}
				}
			}
			else { // swap left right
				// Same products with the eyes exchanged, so the table's left weights apply to the
				// right half.
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < wa; x++) {
						index = y * w + x;
						rgbL = pix[index];
						lr = (rgbL >> 16) & 0x000000FF;
						lg = (rgbL >> 8) & 0x000000FF;
						lb = rgbL & 0x000000FF;
			
						rgbR = pix[index + wa];
						rr = (rgbR >> 16) & 0x000000FF;
						rg = (rgbR >> 8) & 0x000000FF;
						rb = rgbR & 0x000000FF;
						
						dar = (db[0][0]*rr+db[0][1]*rg+db[0][2]*rb+db[0][3]*lr+db[0][4]*lg+db[0][5]*lb)/10000;
						dag = (db[1][0]*rr+db[1][1]*rg+db[1][2]*rb+db[1][3]*lr+db[1][4]*lg+db[1][5]*lb)/10000;
						dab = (db[2][0]*rr+db[2][1]*rg+db[2][2]*rb+db[2][3]*lr+db[2][4]*lg+db[2][5]*lb)/10000;
		
						dar = (dar > 255 ? 255 : (dar < 0 ? 0 : dar));
						dag = (dag > 255 ? 255 : (dag < 0 ? 0 : dag));
						dab = (dab > 255 ? 255 : (dab < 0 ? 0 : dab));
								
						i = 0xFF000000 | (dar << 16) | (dag << 8) | (dab << 0);
								
						pix[index] = i;
					}
				}
			}
		} else { // standard color anaglyphe
			// Red-cyan modes build gray values with luma weights of 299, 587 and 114 per thousand;
			// pure red 255,0,0 gives 76.
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < wa; x++) {
					index = y * w + x;
					rgbL = pix[index];
					lr = (rgbL >> 16) & 0x000000FF;
					lg = (rgbL >> 8) & 0x000000FF;
					lb = rgbL & 0x000000FF;
		
					rgbR = pix[index + wa];
					rr = (rgbR >> 16) & 0x000000FF;
					rg = (rgbR >> 8) & 0x000000FF;
					rb = rgbR & 0x000000FF;
		
					// STEREO_ANAGLYPHRCBW puts the left gray in red and the right gray in green
					// and blue, or the reverse when swapped.
					if (stereoMode == STEREO_ANAGLYPHRCBW) { // desaturate
						lr = (lr * 299+lg*587+lb*114)/1000;
						rr = (rr * 299+rg*587+rb*114)/1000;
						
						if (bSwapLR == false)
							i = 0xFF000000 | (lr << 16) | (rr << 8) | (rr << 0);
						else
							i = 0xFF000000 | (rr << 16) | (lr << 8) | (lr << 0);
								
						pix[index] = i;
					} else {
						// Other red-cyan modes put the left gray in red and keep the right eye's
						// green and blue; swapping uses the right gray with the left green and
						// blue.
						if (bSwapLR == false) {
							// optimization (only on green and blue)
							la = (lr * 299+lg*587+lb*114)/1000;
							ra = (rr * 299+rg*587+rb*114)/1000;
							i = 0xFF000000 | (la << 16) | (rg << 8) | (rb << 0);
						}
						else { // swap left and right
							// optimization (only on green and blue)
							la = (lr * 299+lg*587+lb*114)/1000;
							ra = (rr * 299+rg*587+rb*114)/1000;
							i = 0xFF000000 | (ra << 16) | (lg << 8) | (lb << 0);
						}							
		
						pix[index] = i;
					}
				}
			}
		}
		
		// The new bitmap is wa wide; stride w skips the right half of each row in pix.
		Bitmap bm = Bitmap.createBitmap(wa, h, Bitmap.Config.ARGB_8888);
		bm.setPixels(pix, 0, w, 0, 0, wa, h);
	
		return bm;
	}

	/**
	 * Returns the input unchanged when nothing is swapped and all margins are zero. Otherwise it
	 * copies the halves into a wider bitmap laid out as left margin, first eye, centre margin,
	 * second eye, right margin. Example: w 2000 with margins 10, 10 and 20 gives width 2040; when
	 * swapped, the right eye starts at x 10 and the left eye at x 1030.
	 */
	public Bitmap StereoMode_Parallel( Bitmap mBitmap) {
		if (bSwapLR == true || _nLeftMargin != 0 || _nRightMargin != 0  || _nCenterMargin != 0) {
			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
	
			int wa = w / 2;
			int[] pix = new int[w * h];
			mBitmap.getPixels(pix, 0, w, 0, 0, w, h);
			Bitmap bm = Bitmap.createBitmap(w + _nLeftMargin + _nRightMargin + _nCenterMargin, h, Bitmap.Config.ARGB_8888);
			if (bSwapLR == true) {
				bm.setPixels(pix, 0, w, wa + _nLeftMargin + _nCenterMargin, 0, wa, h);
				bm.setPixels(pix, wa, w, 0 + _nLeftMargin, 0, wa, h);
			} else {
				bm.setPixels(pix, wa, w, wa + _nCenterMargin + _nLeftMargin, 0, wa, h);
				bm.setPixels(pix, 0, w, 0 + _nLeftMargin, 0, wa, h);
			}
		
			return bm;
		}
		
		return mBitmap;
	}
	
	/**
	 * Squeezes the whole picture to half width, so each eye becomes a quarter of the original
	 * width, and centres each eye in its half of a screen-wide bitmap. A squeezed picture wider
	 * than the screen (a stretched half-width one) is scaled down to the screen width.
	 */
	public Bitmap StereoMode_SbS(Bitmap mBitmap, int screenwidth, int screenheight) {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int wa = w / 2;
		// Example: a 4000-pixel picture squeezes to 2000, which is wider than a 1920 screen, so
		// the height is scaled by 1920/2000 and the width becomes 1920.
		if (wa > screenwidth) {
			h = h * screenwidth / wa;
			wa = screenwidth;
		}
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(mBitmap, wa, h,
				true);
		w = resizedBitmap.getWidth();
		h = resizedBitmap.getHeight();
		wa = w / 2;
		int pix[] = new int[w * h];
		resizedBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		// d centres each eye in its screen half: w 1200 on a 1920 screen gives d 180, placing the
		// eyes at x 180 and 1140 before margins.
		int d = 0;
		if (w < screenwidth)
			d = (screenwidth - w) / 4;
		// The bitmap is screen-wide plus all margins; the right margin is left unfilled after the
		// second eye.
		Bitmap bm = Bitmap.createBitmap(_nLeftMargin + screenwidth + _nRightMargin + _nCenterMargin, h, Bitmap.Config.ARGB_8888);
		if (bSwapLR == false) {
			bm.setPixels(pix, 0, w,  _nLeftMargin + d, 0, wa, h);
			bm.setPixels(pix, wa, w, screenwidth / 2 + d  + _nLeftMargin + _nCenterMargin, 0, wa, h);
		}
		else {
			bm.setPixels(pix, wa, w,  _nLeftMargin + d, 0, wa, h);
			bm.setPixels(pix, 0, w, screenwidth / 2 + d  + _nLeftMargin + _nCenterMargin, 0, wa, h);
		}
		
		return bm;
	}
	
	/**
	 * Squeezes the picture to half height, then puts the left half of its columns on top and the
	 * right half below, in a half-width bitmap as tall as the screen. d comes from the unsqueezed
	 * height hC: with hC 800 on a 1080 screen, d is 70, so the eyes start at rows 70 and 610.
	 */
	public Bitmap StereoMode_TaB(Bitmap mBitmap, int screenwidth , int screenheight) {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int hC = h;
		int w2 = w / 2;
		int ha = h / 2;

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(mBitmap, w, ha,
				true);
		w = resizedBitmap.getWidth();
		h = resizedBitmap.getHeight();
		int pix[] = new int[w * h];
		resizedBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int d = 0;
		if (hC < screenheight)
			d = (screenheight - hC) / 4;
		Bitmap bm = Bitmap.createBitmap(w2, screenheight,
				Bitmap.Config.ARGB_8888);
		if (bSwapLR == false) {
			bm.setPixels(pix, 0, w, 0, d, w2, h);
			bm.setPixels(pix, w2, w, 0, screenheight / 2 + d, w2, h);
		}
		else {
			bm.setPixels(pix, w2, w, 0, d, w2, h);
			bm.setPixels(pix, 0, w, 0, screenheight / 2 + d, w2, h);
		}
		
		return bm;
	}
	
	/**
	 * Replaces the left half of every second row with the matching right-half pixels and keeps
	 * that left half: rows 0, 2, 4 show the right eye, or rows 1, 3, 5 when swapped.
	 */
	public Bitmap StereoMode_HInterlaced(Bitmap mBitmap) {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int wa = w / 2;
		int pix[] = new int[w * h];
		mBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int y = (bSwapLR == true ? 1 : 0); y < h; y += 2) { // start 1 if swap left and right
			for (int x = 0; x < wa; x++) {
				int index = y * w + x;

				pix[index] = pix[index + wa];
			}
		}
		Bitmap bm = Bitmap.createBitmap(wa, h, Bitmap.Config.ARGB_8888);
		bm.setPixels(pix, 0, w, 0, 0, wa, h);
		
		return bm;
	}
	
	/**
	 * Interleaves columns in the left half: without swap the even columns take the right eye, with
	 * swap the odd columns do. wa must be even so x + 1 stays inside the left half, which
	 * loadImage's rounding gives for the interlaced modes. Returns null if the bitmap cannot be
	 * built.
	 */
	public Bitmap StereoMode_VInterlaced(Bitmap mBitmap) {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int wa = w / 2;
		int pix[] = new int[w * h];
		mBitmap.getPixels(pix, 0, w, 0, 0, w, h);
		if (bSwapLR == true) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < wa; x += 2) {
					int index = y * w + x;
	
					pix[index + 1] = pix[index + wa + 1];
				}
			}
		}
		else {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < wa; x += 2) {
					int index = y * w + x;
	
					pix[index] = pix[index + wa];
				}
			}
		}

		Bitmap bitmap;
		try {
		    bitmap = Bitmap.createBitmap(wa, h, Bitmap.Config.ARGB_8888);
		    bitmap.setPixels(pix, 0, w, 0, 0, wa, h);
		} catch (Exception e) {
		    System.out.println(e);
		    bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Keeps only the left half: getPixels with stride wa copies the left wa columns of each row
	 * into a compact array.
	 */
	public Bitmap StereoMode_2D(Bitmap mBitmap) {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		int wa = w / 2;
		int pix[] = new int[wa * h];
		mBitmap.getPixels(pix, 0, wa, 0, 0, wa, h);
		Bitmap bm = Bitmap.createBitmap(wa, h, Bitmap.Config.ARGB_8888);
		bm.setPixels(pix, 0, wa, 0, 0, wa, h);
		
		return bm;
	}

	/**
	 * Rotates the hue by deg degrees. R-Y and B-Y are rotated with sine and cosine in 1/256 fixed
	 * point, G-Y is rebuilt from them, and each channel is clamped. With deg 0, S is 0 and C is
	 * 256, so apart from integer rounding the colours come back unchanged.
	 */
	public Bitmap TintThePicture(Bitmap mBitmap, int deg) {
		int picw = mBitmap.getWidth();
		int pich = mBitmap.getHeight();
		int pix[] = new int[picw * pich];
		mBitmap.getPixels(pix, 0, picw, 0, 0, picw, pich);
		double angle = 3.14159 * (double) deg / 180.0;
		int S = (int) (256.0 * Math.sin(angle));
		int C = (int) (256.0 * Math.cos(angle));
		for (int y = 0; y < pich; y++)
			for (int x = 0; x < picw; x++) {
				int index = y * picw + x;
				int r = (pix[index] >> 16) & 0xff;
				int g = (pix[index] >> 8) & 0xff;
				int b = pix[index] & 0xff;
				int RY = (70 * r - 59 * g - 11 * b) / 100;
				int BY = (-30 * r - 59 * g + 89 * b) / 100;
				int Y = (30 * r + 59 * g + 11 * b) / 100;
				int RYY = (S * BY + C * RY) / 256;
				int BYY = (C * BY - S * RY) / 256;
				int GYY = (-51 * RYY - 19 * BYY) / 100;
				int R = Y + RYY;
				R = (R < 0) ? 0 : ((R > 255) ? 255 : R);
				int G = Y + GYY;
				G = (G < 0) ? 0 : ((G > 255) ? 255 : G);
				int B = Y + BYY;
				B = (B < 0) ? 0 : ((B > 255) ? 255 : B);
				pix[index] = 0xff000000 | (R << 16) | (G << 8) | B;
			}
		Bitmap bm = Bitmap.createBitmap(picw, pich, Bitmap.Config.ARGB_8888);
		bm.setPixels(pix, 0, picw, 0, 0, picw, pich);

		return bm;
	}	

	/**
	 * Must be called before setContentView, because requestWindowFeature throws once content
	 * exists.
	 */
	private void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.fs_menu, menu);
		return true;
	}

	/**
	 * Toggles the slideshow, tells the user, holds the wake lock only while it runs and hides the
	 * system UI when it starts; the timer from onCreate does the stepping.
	 */
	public void doAutoSlideshow() {
		bAutoSlideshow = !bAutoSlideshow;	
		Toast showMess1 = Toast.makeText(
				FullScreen.this, getString(R.string.automatic_ss)+" : "+getString(
						bAutoSlideshow ? R.string.on : R.string.off),
				Toast.LENGTH_SHORT);
		showMess1.show();
		setScreenLock(bAutoSlideshow);

		if (bAutoSlideshow)	{
			doHideUI();
		}
	}
	
	/**
	 * Toggles the eye order and redraws the current picture from its local file.
	 */
	public void doSwapLR() {
		bSwapLR = !bSwapLR;
		Toast showMess1 = Toast.makeText(
				FullScreen.this, getString(R.string.transpose)+" : "+getString(bSwapLR ? R.string.on : R.string.off),
				Toast.LENGTH_SHORT);
		showMess1.show();
		loadImage(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Flat modes switch the 3D hardware off before redrawing.
		case R.id.anaglyph:
			stereoMode = STEREO_ANAGLYPH;
			activate3DMode(false);
			hidePictureInfo();
			loadImage(false);
			break;
		// When any 3D path is active, this becomes STEREO_LGREAL3D with 3D switched on; on path 3,
		// usesBarrier then treats it as a barrier mode.
		case R.id.sbshw:
			stereoMode = STEREO_SBSHW;
			if (m3DLibraryLoaded > 0) {
				stereoMode = STEREO_LGREAL3D;
				activate3DMode(true);
			}
			hidePictureInfo();
			loadImage(false);
			break;
		case R.id.sbs:
			stereoMode = STEREO_PARALLEL;
			activate3DMode(false);
			hidePictureInfo();
			loadImage(false);
			break;
		case R.id.transpose:
			doSwapLR();
			break;
		case R.id.automatic_ss:
			doAutoSlideshow();
			break;
		case R.id.quit:
			hidePictureInfo();
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	// volume keys navigate between pictures when media buttons are enabled
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Without media-button support every key takes the normal route. With it, volume keys are
		// consumed on both press and release, so the volume never changes, and only the press
		// changes picture; bReverseMediaButtons swaps the direction.
		if (!app.bUseMediaButtons)
			return super.dispatchKeyEvent(event);

		int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            if (action == KeyEvent.ACTION_DOWN) {
	    			if (app.bReverseMediaButtons)
	    				prevImage(true);
	    			else
	    				nextImage(true);
	            }
	            return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            if (action == KeyEvent.ACTION_DOWN) {
	    			if (app.bReverseMediaButtons)
	    				nextImage(true);
	    			else
	    				prevImage(true);
	            }
	            return true;
	        default:
	            return super.dispatchKeyEvent(event);
	    }
	}
	
	class Action2 extends TimerTask {
		public void run() {
			FullScreen.this.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}
	}

	/**
	 * SurfaceView used on paths 1 and 2: it carries the 3D format on its surface and draws the
	 * stored bitmap itself, fitted to its size.
	 */
	class R3DImgTestView extends SurfaceView implements SurfaceHolder.Callback {
		Bitmap bm = null;
		private int mCanvasWidth;
		private int mCanvasHeight;

		public R3DImgTestView(Context context) {
			super(context);
			// Real3D is told at construction to treat the surface as side-by-side, left eye first;
			// exceptions here are ignored.
			if (m3DLibraryLoaded == 1) { // for LGE
				try {
					mReal3D = new Real3D(this.getHolder());
					((Real3D) mReal3D).setReal3DInfo(new Real3DInfo(true,
							Real3D.REAL3D_TYPE_SS, Real3D.REAL3D_ORDER_LR));
				} catch (Exception e) {

				}
			} else if (m3DLibraryLoaded == 2) { // for HTC
				// Keeps the Surface for the DisplaySetting calls in activate3DMode and in the
				// callbacks below.
				SurfaceHolder holder = getHolder();
				surface3D = holder.getSurface();
			}
			getHolder().addCallback(this);
		}

		public void setBmp(Bitmap Bmp) {
			bm = Bmp;
		}

		/**
		 * Letterboxes the bitmap: if it is shorter than the canvas it spans the full width and is
		 * centred vertically, else it keeps its own width and is centred horizontally. Example: a
		 * 1920x800 bitmap on a 1920x1080 canvas is drawn from row 140. Does nothing if the canvas
		 * cannot be locked.
		 */
		public void draw() {
			Canvas c = getHolder().lockCanvas(null);
			if (c != null) {
				c.drawColor(Color.BLACK);
				if (bm != null) {
					int pic_width = bm.getWidth();
					int pic_height = bm.getHeight();
					int xP = 0;
					int yP = 0;
					// Canvas sizes are 0 until surfaceCreated records them.
					int w = mCanvasWidth;
					int h = mCanvasHeight;
					if (pic_height < mCanvasHeight) {
						yP = (mCanvasHeight - pic_height) / 2;
						h = pic_height;
					} else {
						xP = (mCanvasWidth - pic_width) / 2;
						w = pic_width;
					}
					
					c.drawBitmap(bm, null, new Rect(xP, yP, xP + w - 1, yP + h - 1), null);
				}
				getHolder().unlockCanvasAndPost(c);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Each resize asks for the 3D format again and marks the surface as ready for
			// loadImage to draw on.
			if (m3DLibraryLoaded == 2) {
				try {
					DisplaySetting.setStereoscopic3DFormat(surface3D, 1);
				} catch (NoClassDefFoundError e) {
					s3DAvailable = false;
				} catch (UnsatisfiedLinkError e) {
					s3DAvailable = false;
				}

				bHTCCreated = true;
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (m3DLibraryLoaded == 2) {
				try {
					DisplaySetting.setStereoscopic3DFormat(surface3D, 1);
				} catch (NoClassDefFoundError e) {
					s3DAvailable = false;
				} catch (UnsatisfiedLinkError e) {
					s3DAvailable = false;
				}

				bHTCCreated = true;
			}


			// The canvas size is recorded only here, then the current bitmap is drawn.
			mCanvasWidth = getWidth();
			mCanvasHeight = getHeight();
			draw();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Turns the 3D format off when the surface goes away.
			if (m3DLibraryLoaded == 2) {
				try {
					DisplaySetting.setStereoscopic3DFormat(surface3D, 0);
				} catch (NoClassDefFoundError e) {
					s3DAvailable = false;
				}
			}
		}
	}
	
	/**
	 * Timer tick from onCreate; the timer thread posts to the UI thread because nextImage changes
	 * views.
	 */
	class Action extends TimerTask {
		public void run() {
			FullScreen.this.runOnUiThread(new Runnable() {
				public void run() {
					if (bAutoSlideshow) {
						nextImage(true);
					}
				}
			});
		}
	}
	
	/**
	 * CallableActivity callback: the result string is ignored, and the current picture is redrawn
	 * from its local file without another download.
	 */
	@Override
	protected void onPostExecute(String result) {
		loadImage(false);
	}

}
