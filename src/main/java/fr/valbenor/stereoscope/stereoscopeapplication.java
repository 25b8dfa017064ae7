/*
 * Holds the app-wide state of a stereo picture viewer: settings kept in shared preferences, a
 * local and a web album, and date formats built at startup. Albums are filled from a folder's
 * index.xml, through the SAX handler, or from index.txt, and each entry is filtered by
 * checkPicture against the configured extensions. LoadBitmap decodes a picture at a sample size
 * chosen from the screen width and retries on memory errors; for MPO files it also places a second
 * embedded image to the right of the first. makeTh builds on LoadBitmap to cache thumbnails in a
 * th subfolder, and downloadThisFile copies a URL to a local file in the background, sharing one
 * progress dialog field with the task that updates and dismisses it.
 */
package fr.valbenor.stereoscope;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.Display;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class stereoscopeapplication extends Application {

	/**
	 * Built in onCreate from locale resources and null until then, so any code that formats dates
	 * must run after the application is created.
	 */
	public static SimpleDateFormat dformat = null;
	public static SimpleDateFormat dformat2 = null;

	public static final String PREFS_NAME = "StereoscopePrefsFile";

	/**
	 * Values stored in stereoMode and saved under "stereomode"; each mode is a distinct int from 0
	 * to 13.
	 */
	public static final int STEREO_PARALLEL = 0;
	public static final int STEREO_SBSHW = 1;
	public static final int STEREO_TABHH = 2;
	public static final int STEREO_ANAGLYPH = 3;
	public static final int STEREO_ANAGLYPHYB = 4;
	public static final int STEREO_ANAGLYPHGM = 5;
	public static final int STEREO_ANAGLYPHRCBW = 6;
	public static final int STEREO_ANAGLYPHRCHC = 7;
	public static final int STEREO_HINTERLACED = 8;
	public static final int STEREO_VINTERLACED = 9;
	public static final int STEREO_2D = 10;
	public static final int STEREO_LGREAL3D = 11;
	public static final int STEREO_HTC3D = 12;
	public static final int STEREO_GADMEI = 13;

	private static final boolean useDOM = false;
	
	/**
	 * Layout of the date elements in index.xml: the date, a literal T, then 24-hour time to the
	 * second; text that does not parse leaves the picture's date unset.
	 */
	public static SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
	public static SimpleDateFormat sdfISO = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
	
	/**
	 * Created in onCreate, the first with the flag false and the second with true.
	 */
	StereoAlbum theAlbum = null;
	StereoAlbum webAlbum	= null;
	
	/**
	 * loadConfig runs in onCreate and replaces these initial values; its defaults differ for two
	 * of them (slideshow delay 8000, reversed media buttons false).
	 */
	public String 	rootfolder	= "/sdcard/3D";
	public String 	pictureExtensions	= "";
	public boolean 	bSwapLR		= true;
	public boolean 	bHalfWidth	= false;
	public int 		stereoMode = STEREO_ANAGLYPH;
	public int 		nAutoSlideshowDelay = 10000;
	public boolean 	bUseTransitions = true;
	public boolean 	bKeepOn = false;
	public boolean 	bUseMediaButtons = true;
	public boolean 	bReverseMediaButtons = true;
	public boolean  bDebug = false;
	public int 		_thSize = 100;
	public boolean 	bUseGrid = true;
	/**
	 * The three margins are saved together as one "left,center,right" string.
	 */
	public int _nLeftMargin = 0;
	public int _nCenterMargin = 0;
	public int _nRightMargin = 0;
	public String 	baseGalleryURL = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The albums exist and settings are loaded before the date formats are built.
		theAlbum = new StereoAlbum(false);
		webAlbum = new StereoAlbum(true);
		loadConfig();
		// Calcule du format d'affichage de date en fonction de la locale
		String s = getString(R.string.dateformat);
		// In 12-hour locales an AM/PM marker is appended to each pattern.
		if( ! DateFormat.is24HourFormat(this) ) {
			s = s + " a";
		}
		dformat = new SimpleDateFormat( s );
		s = getString(R.string.dateformat2);
		if( ! DateFormat.is24HourFormat(this) ) {
			s = s + " a";
		}
		dformat2 = new SimpleDateFormat( s );
	}

	public static boolean isEmpty( String s ) {
		return ( s == null || s.length() == 0 );
	}
	
	/**
	 * Returns true when the extension is accepted and, if path is non-null, path + sfile exists;
	 * path is concatenated as is, so it must end with a separator.
	 */
	public static boolean checkPicture( String sfile, String path, String extensions ) {
		boolean bOK = true;
		String sl = sfile.toLowerCase();
		boolean bRetour = false;
		if( isEmpty(extensions) ) {
			// With no extension list, only .jpg, .jps and .mpo are accepted, case-insensitively.
			if( sl.endsWith(".jpg") || sl.endsWith(".jps") || sl.endsWith(".mpo") ) {
				bRetour = true;
			}
		} else {
			int k = sl.lastIndexOf('.');
			// Rejects names with no dot and names whose last dot is the first character, such as
			// ".jpg".
			if( k > 0 ) {
				// Commas on both sides match whole entries only: ",jps,jpg,mpo," contains ",mpo,"
				// but not ",pg," nor ",,". Spaces in the list are ignored.
				String exts = "," + extensions.replace( " ", "" ) + ",";
				// Only the file name is lowercased, so list entries must be lowercase to match;
				// e.g. "jps, jpg" becomes ",jps,jpg," and "a.JPG" gives ",jpg,", which matches.
				bRetour = exts.contains( "," + sl.substring( k + 1 ) + "," );
			}
		}
		if( bRetour ) {
			if( path != null ) {
				File f = new File( path + sfile );  
				bOK = f.exists();
			}
		} else {
			bOK = false;
		}
		return bOK;
	}
	
	// Load Config
	@SuppressWarnings("deprecation")
	public boolean loadConfig() {
		boolean bOK = true;
			
	    // Restore preferences
	    SharedPreferences myPrefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
			
		rootfolder	= myPrefs.getString( "rootfolder", "/sdcard/3D" );
		pictureExtensions	= myPrefs.getString( "pictureExtensions", "jps,jpg,mpo" );
		bSwapLR		= myPrefs.getBoolean( "transpose", true );
		bHalfWidth	= myPrefs.getBoolean( "halfwidth", false );
		stereoMode	= myPrefs.getInt( "stereomode", STEREO_ANAGLYPH );
		nAutoSlideshowDelay	= myPrefs.getInt( "AutoSlideshowDelay", 8000 );
		bUseTransitions	= myPrefs.getBoolean( "UseTransitions", true );
		bKeepOn	= myPrefs.getBoolean( "KeepOn", false );
		bUseMediaButtons	= myPrefs.getBoolean( "UseMediaButtons", true );
		bReverseMediaButtons	= myPrefs.getBoolean( "ReverseMediaButtons", false );
		_thSize      = myPrefs.getInt( "ThSize", 100 );
		baseGalleryURL	= myPrefs.getString( "webgalleryurl", "http://www.photos.example/gallery/");
		// One value sets left and right, two add center, three set right separately; e.g. "5,3"
		// gives left 5, center 3, right 5. An unparsable entry leaves that margin at 0, and right
		// still copies left.
		String s = myPrefs.getString( "Margins", "0,0,0" );
		String[] ts = (s.split(","));
		_nRightMargin = 0;
		_nCenterMargin = 0;
		_nLeftMargin = 0;
		if( ts.length >= 1 ) {
			try {
				_nLeftMargin = Integer.parseInt(ts[0]);
			} catch ( Exception e ) {}
			_nRightMargin = _nLeftMargin;
		}
		if( ts.length >= 2 ) {
			try {
				_nCenterMargin = Integer.parseInt(ts[1]);
			} catch ( Exception e ) {}
		}
		if( ts.length >= 3 ) {
			try {
				_nRightMargin = Integer.parseInt(ts[2]);
			} catch ( Exception e ) {}
		}

		return bOK;
	}
	
	// Saving Config
	public boolean saveConfig() {
		boolean bOK = true;
			
	    // Save preferences
	    SharedPreferences myPrefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString( "rootfolder", rootfolder );
		prefsEditor.putString( "pictureExtensions", pictureExtensions );
		prefsEditor.putBoolean( "transpose", bSwapLR );
		prefsEditor.putBoolean( "halfwidth", bHalfWidth );
		prefsEditor.putInt( "stereomode", stereoMode );
		prefsEditor.putInt( "AutoSlideshowDelay", nAutoSlideshowDelay );
		prefsEditor.putBoolean( "UseTransitions", bUseTransitions );
		prefsEditor.putBoolean( "KeepOn", bKeepOn );
		prefsEditor.putBoolean( "UseMediaButtons", bUseMediaButtons );
		prefsEditor.putBoolean( "ReverseMediaButtons", bReverseMediaButtons );
		prefsEditor.putInt( "ThSize", _thSize );
		prefsEditor.putString( "webgalleryurl", baseGalleryURL );
		prefsEditor.putString( "Margins", Integer.toString(_nLeftMargin) + "," + Integer.toString(_nCenterMargin) + "," + Integer.toString(_nRightMargin) );
		// commit writes synchronously; bOK stays true whatever commit returns.
		prefsEditor.commit();
		
		return bOK;
	}


	/* Check if file is a MPO */
	public static boolean isMPO( String pathName ) {
		// Tests the name's suffix only, case-insensitively; the file content is not examined.
		return pathName.toLowerCase().endsWith(".mpo");
	}

	/**
	 * Loads the 2D thumbnail of a picture, creating it on disk if needed.
	 *
	 * @param activity
	 * @param pathName
	 * @return the thumbnail, or the default icon on error
	 */
	public Bitmap makeTh( Activity activity, String pathName ) {
		Bitmap mBitmap;
		try { 
			// exemple de redimensionnement
			int k = pathName.lastIndexOf( '/' );
			boolean isMPO = stereoscopeapplication.isMPO( pathName.substring( k ) );
			// Side-by-side files hold both views in one frame, so only half the width is scaled;
			// MPO files are loaded below without the right-view stitching, so their full width is
			// one view.
			int widthDiv = 1;
			if( !isMPO )
				widthDiv = 2;
			// E.g. "/sdcard/3D/a.jps" gives "/sdcard/3D/th/a.jps_2D".
			String pathNameTh = pathName.substring( 0, k ) + "/th" + pathName.substring( k ) + "_2D";
			File thFile = new File( pathNameTh );
			if( thFile.exists() ) {
				// On charge la miniature en mémoire
				mBitmap = BitmapFactory.decodeFile( pathNameTh );
			} else {
				// On charge l'image en mémoire à une taille raisonnable
				mBitmap = LoadBitmap( activity, pathName, 4, true );
				int pic_width = mBitmap.getWidth();
				int pic_height = mBitmap.getHeight();
				// RECALCULATE THE WIDHT AND HEIGHT
				float scaleWidth  =  ( (float) _thSize ) / ( pic_width / widthDiv );
				float scaleHeight = ( (float) _thSize ) / pic_height;
				float scale = scaleWidth; 
				if( scale >= 0 ) {
					// CREATE A MATRIX FOR THE MANIPULATION
					Matrix matrix = new Matrix();
					// RESIZE THE BIT MAP
					matrix.postScale( bHalfWidth ? 2 * scale : scale, scale );

					// RECREATE THE NEW BITMAP
					mBitmap = Bitmap.createBitmap( mBitmap, 0, 0, pic_width / widthDiv, pic_height, matrix, true );
				}
				//Write the Bitmap on the Disk
				File thumbFolder = new File( pathName.substring( 0, k ) + "/th" );
				if( ! thumbFolder.exists() )
					thumbFolder.mkdir();
				FileOutputStream out = new FileOutputStream( pathNameTh );
				mBitmap.compress( Bitmap.CompressFormat.JPEG, 90, out );
				out.close();
			}
		} catch( Exception e ) {
			System.out.println( e.toString() ); 
			mBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.icon2 );
		}
		return mBitmap;
	}

	/**
	 * Byte sequence searched for in MPO files; an entry of 0 matches any byte at that position.
	 */
	private static final byte[] jpegkey = { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe1, (byte)0x00, (byte)0x00, (byte)0x45, (byte)0x78, (byte)0x69, (byte)0x66 };

	/*
	 * Load the Bitmap on the display
	 * 
	 * Don't do call this function from UI thread
	 * 
	 * @param activity
	 * @param pathName
	 * @param scaleDiv
	 * @return mBitmap
	 */
	public static Bitmap LoadBitmap( Activity activity, String pathName, int scaleDiv, boolean isThumbnail ) {
		Bitmap mBitmap = null;
		
		if( pathName != null ) {
			try {
				boolean isMPO = stereoscopeapplication.isMPO( pathName );
				
				if( isMPO ) {
					// Doubling the divisor halves the width thresholds below, so larger sample
					// sizes are chosen.
					scaleDiv *= 2;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				// Bounds-only decode: fills outWidth without allocating pixels.
				BitmapFactory.decodeFile( pathName, options );

				// Description Width x Height
				//  176 X  144 QCIF -- Quarter Common Intermediate Format
				//  320 X  240 HQVGA -- Half-size Video Graphics Array
				//  640 X  480 VGA -- Video Graphics Array
				//  800 X  480 WVGA -- Widescreen VGA
				//  960 X  540 qHD -- quarter of 1080p
				// 1024 X  600 WSVGA -- Widescreen SVGA
				// 1280 X  720 HD 720p -- High Definition (720p) Widescreen
				// 1280 x  800 WXGA -- Widescreen Extended Graphics Array
				// 1920 X 1080 HD 1080p

				Display display = activity.getWindowManager().getDefaultDisplay();
				
				int screenwidth = display.getWidth();
				
				// E.g. screen width 800 and scaleDiv 4 give thresholds 3200, 1600 and 800, so a
				// 2000-pixel-wide image gets 4; an MPO (scaleDiv 8) gets 8. Images 800 wide or
				// less keep 0, which decodes at full size.
				if( options.outWidth > screenwidth * 16 / scaleDiv ) {
					options.inSampleSize = 8;
				} else if( options.outWidth > screenwidth * 8 / scaleDiv ) {
					options.inSampleSize = 4;
				} else if( options.outWidth > screenwidth * 4 / scaleDiv ) {
					options.inSampleSize = 2;
				}
				
				options.inJustDecodeBounds = false;

				if( isMPO && ! isThumbnail ) {
					File file = new File( pathName );
					// Full-view MPO files above 2,000,000 bytes get twice the sample size, e.g. 4
					// becomes 8.
					if( file.length() > 2 * 1000 * 1000 ) {
						// No sample size chosen yet (0) becomes 2.
						options.inSampleSize = options.inSampleSize > 0 ? options.inSampleSize * 2 : 2;
					}
				}

				int nRetry = 2;
				int inSampleSize = 0;
				
				// Up to three decode attempts, each retry with double the sample size: 2, then 4,
				// then 8; if the third also runs out of memory, mBitmap stays null and the default
				// image is returned.
				while( nRetry >= 0 ) {
					try {
						if( options.inSampleSize > 0 ) {
							inSampleSize = options.inSampleSize * 2;
						} else {
							inSampleSize = 2;
						}
						mBitmap = BitmapFactory.decodeFile( pathName, options );
						nRetry = -1;
					} catch( OutOfMemoryError e ) {
						if( nRetry > 0 ) {
							options.inJustDecodeBounds = true;

							BitmapFactory.decodeFile( pathName, options );

							options.inJustDecodeBounds = false;

							options.inSampleSize = inSampleSize;
						}
						nRetry--;
					}
				}
	
				if( isMPO && mBitmap != null && ! isThumbnail ) {

					// On cherche la clé JPEG EXIF dans la partie droite
					File file = new File( pathName );
					// On jump à 40 %
					long fsize = file.length();
					// E.g. a 3,000,000-byte file: the scan starts at 1,200,000, rounded down to a
					// multiple of 16, and reads at most 600,000 bytes.
					long skip = ( fsize * 40 / 100 ) & ~0xF;
					long count = fsize * 20 / 100;
					FileInputStream fis = new FileInputStream( file );
					long realskip = fis.skip( skip );

					int curSearch = 0;
					boolean bFound = false;
					long c = count;
					
					while( 0 < c ) {
						byte b = (byte)fis.read();
						if( b == jpegkey[curSearch] || jpegkey[curSearch] == 0 ) {
							curSearch++;
							if( curSearch > jpegkey.length - 1 ) {
								bFound = true;
								break;
							}
						} else {
							curSearch = 0;
						}
						c--;
					}
					fis.close();

					if( bFound ) {
						// The left view is copied into a new bitmap twice as wide; the right view
						// then fills x from w to 2w.
						int w = mBitmap.getWidth();
						int h = mBitmap.getHeight();
						int[] pix = new int[ w * h ];
						mBitmap.getPixels(pix, 0, w, 0, 0, w, h);
						mBitmap = Bitmap.createBitmap( w * 2, h, Bitmap.Config.ARGB_8888 );
						mBitmap.setPixels(pix, 0, w, 0, 0, w, h);

						// Start of the right image: position of the key found above
						FileInputStream fis2 = new FileInputStream( file );
						// count - c + 1 bytes were read, since the break skips the c-- for the
						// last byte; adding realskip and subtracting the key length gives the
						// offset of the key's first byte.
						fis2.skip( count - c + realskip - jpegkey.length + 1 );
						// Decoded with the same options, so the same sample size applies; its
						// pixels are read as w by h.
						Bitmap mBitmapR = BitmapFactory.decodeStream( fis2, null, options );
						fis2.close();
						if( mBitmapR != null ) {
							pix = new int[ w * h ];
							mBitmapR.getPixels(pix, 0, w, 0, 0, w, h);
							mBitmap.setPixels(pix, 0, w, w, 0, w, h);
						}
					}
				}
			} catch( OutOfMemoryError e ) {
				System.out.println( e.toString() ); 
				mBitmap = null;
			}
			catch( Exception e ) {
				System.out.println( e.toString() ); 
				mBitmap = null;
			}
		}
		
		if( mBitmap == null ) {
			mBitmap = BitmapFactory.decodeResource( activity.getResources(), R.drawable.stereocam );
		}
		return mBitmap;
	}
	
	/* Chargement de l'index courant */
	public boolean readIndexFile(StereoAlbum album, String path) {
		boolean bOK = true;

		final long beginCalc = System.currentTimeMillis();

		if( path == null )
			path = rootfolder;


		if( !path.endsWith( "/" ) ) {
			path += '/';
		}
		album.path = path;

		String indexFile = path + "index.xml";
		File xmlFile = new File(indexFile);
		boolean useXML = xmlFile.exists();
		if (!useXML) {
			indexFile = path + "index.txt";
			xmlFile = new File(indexFile);
			if (!xmlFile.exists()) {
				bOK = false;
			}
		}

		// chargement de l'index
		if(bOK) {
			if( useXML ) {

				try {
					/* Get a SAXParser from the SAXPArserFactory. */
					SAXParserFactory spf = SAXParserFactory.newInstance();
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();

					/* Get the XMLReader of the SAXParser we created. */
					XMLReader xr = sp.getXMLReader();
					// Don't resolve external entities
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception e) {}
					/* Create a new ContentHandler and apply it to the XML-Reader */
					MyXMLHandler myXMLHandler = new MyXMLHandler(album, path);
					xr.setContentHandler(myXMLHandler);

					/* Parse the xml-data from the index file. */
					try (FileInputStream in = new FileInputStream(indexFile)) {
						xr.parse(new InputSource(in));
					}

				} catch (Exception e) {
					System.out.println("XML Pasing Exception = " + e);
					bOK = false;
				}

				long laptimeMillis = System.currentTimeMillis() - beginCalc;

			} else {
				try {

					BufferedReader in = new BufferedReader(new FileReader(indexFile));
					String line;
					while ((line = in.readLine()) != null) {
						// k > 0 means a line starting with '|' is taken whole as the file name;
						// e.g. "a.jps|Beach" gives file a.jps and comment Beach.
						int k = line.indexOf('|'); 
						String comment = null;
						String sfile;
						if( k > 0 ) {
							sfile = line.substring(0, k);
							comment = line.substring(k+1);
						} else {
							sfile = line;
						}

						// Lines failing checkPicture, blank ones included, are skipped.
						if( checkPicture(sfile, path, pictureExtensions) ) {
							album.images.add( new StereoPicture(path + sfile, comment) );
						}
					} 
					in.close();

				} catch (IOException e) {
					bOK = false;
				}
			}
		}
		return bOK;
	}


	/////////////////////// SAX
	public class MyXMLHandler extends DefaultHandler {
		private StereoAlbum album = null;
		private boolean currentElement = false;
		/**
		 * Text of the element being read, cleared at each start and end tag.
		 */
		private String currentValue = null;
		private StereoPicture pic = null;
		private String path = null;

		public MyXMLHandler(StereoAlbum album, String path) {
			this.path = path;
			this.album = album;
		}

		/**
		 * Lets characters() collect text; a new picture element replaces any unfinished one.
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			currentElement = true;
			currentValue = null;

			if (localName.equals("picture")) {
				pic = new StereoPicture(null);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			currentElement = false;

			if (localName.equals("picture")) {
				// Only pictures that passed the file check and isValid are added, in document
				// order.
				if( pic != null && pic.isValid() ) {
					album.images.add(pic);
				}
				pic = null;
			} else {
				if( pic != null ) {
					// Call when a Element Ends
					// fill the class member variables
					if( localName.equals("file") ) {
						// Local album: the name must pass checkPicture under path. Web album: it
						// must stay inside the album folder, and the picture gets both a local
						// path and album.url + "/" + name.
						if( ! album.isWeb() ) {
							if( checkPicture(currentValue, path, pictureExtensions) ) {
								pic.setPathName( path + currentValue );
							} else {
								pic = null;
							}
						} else if( isInsideFolder( album.getPath(), currentValue ) ) {
							pic.setPathName( album.getPath() + currentValue );
							pic.setURL( album.url + "/" + currentValue );
						} else {
							pic = null;
						} 
					} else if( localName.equals("date") ) {
						Date date = null;
						try {
							date = df.parse( currentValue );
						} catch( ParseException e) {
						}
						if( date != null ) {
							pic.setDate( date );
						}
					} else if( localName.equals("location") ) {
						pic.setLocation( currentValue );
					} else if( localName.equals("comment") ) {
						pic.setComment( currentValue );
					} else if( localName.equals("gps") ) {
						pic.setGps( currentValue );
					} else if( localName.equals("commentPos") ) {
						try {
							String[] parts = currentValue.split(",");
							if (parts != null && parts.length == 2) {
								// commentPos is "c,n": the first character of c and the integer n,
								// e.g. "b,3" gives 'b' and 3; other shapes or bad numbers are
								// ignored.
								pic.setCommentPos( parts[0].trim().charAt(0) );
								pic.setCommentZPos( Integer.parseInt(parts[1].trim()) );
							}
						} catch (Exception e) {}
					}
				} else {
					if( localName.equals("name") ) {
						if( currentValue != null && currentValue.length() > 0 )
							album.setName( currentValue );
					} else if( localName.equals("description") ) {
						if( currentValue != null && currentValue.length() > 0 )
							album.setDescription( currentValue );
					} else if( localName.equals("previewImage") ) {
						album.previewImage = Integer.parseInt(currentValue);
					}
				}
			}
			currentValue = null;
		}


		/**
		 * One element's text may arrive in several chunks, so they are joined; text after a
		 * child's end tag is ignored, since currentElement is false until the next start tag.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (currentElement) {
				if( currentValue == null )
					currentValue = new String(ch, start, length);
				else
					currentValue += new String(ch, start, length);
			}
		}
	}    	

	/* Check that a file name stays within the given folder */
	private static boolean isInsideFolder( String folder, String name ) {
		// E.g. folder "/sdcard/3D/web/" rejects "../x.jpg"; appending the separator keeps
		// "/sdcard/3D/webx" from counting as inside "/sdcard/3D/web".
		if( name == null ) {
			return false;
		}
		try {
			String base = new File( folder == null ? "" : folder ).getCanonicalPath();
			String target = new File( ( folder == null ? "" : folder ) + name ).getCanonicalPath();
			String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
			return target.startsWith( prefix );
		} catch( IOException e ) {
			return false;
		}
	}

	/* Decode the query parameters of an URL */
	static Map<String, List<String>> parseURLParams( String url ) {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		String[] urlParts = url.split("\\?");
		if( urlParts.length > 1 ) {
			String query = urlParts[1];
			for( String param : query.split("&") ) {
				String[] pair = param.split("=");
				try {
					String key = URLDecoder.decode( pair[0], "UTF-8" );
					// A parameter without a value ("a" or "a=") gets an empty one.
					String value = URLDecoder.decode( pair.length > 1 ? pair[1] : "", "UTF-8" );
					List<String> values = params.get( key );
					if( values == null ) {
						values = new ArrayList<String>();
						params.put( key, values );
					}
					values.add( value );
				} catch( UnsupportedEncodingException e ) {
					e.printStackTrace();
				}
			}
		}
		return params;
	}

	/**
	 * Shared by downloadThisFile and the running DownloadFile; a new download replaces it, so only
	 * the latest dialog is updated and dismissed.
	 */
	ProgressDialog mProgressDialog = null;

	/**
	 * Starts the download and returns true at once; success arrives later through
	 * activity.onPostExecute(null), errors as a toast.
	 */
	public boolean downloadThisFile( String url, String localPath, boolean bProgressBar, int msgId, CallableActivity activity ) {
		
		if( bProgressBar ) {
			mProgressDialog = new ProgressDialog( activity );
			mProgressDialog.setMessage( activity.getString( msgId ) );
			mProgressDialog.setIndeterminate( false );
			mProgressDialog.setCancelable( true );
			mProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			mProgressDialog.show();
		} else {
			mProgressDialog = null;
		}

		DownloadFile downloadFile = new DownloadFile( activity );

		downloadFile.execute( url, localPath );
				
		return true;
	}
	
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		CallableActivity activity;

		  public DownloadFile( CallableActivity activity ) {
			  this.activity = activity;
		  }

		  @Override
		  protected String doInBackground(String... params) {
		    String result = null;
		    try {
		    	String tempPic = params[1];
		    	// Spaces are the only characters escaped before building the URL.
		    	URL urlZ = new URL( params[0].replace(" ","%20") );
		    	URLConnection connexion = urlZ.openConnection();
		    	connexion.connect();

		    	int lengthOfFile = connexion.getContentLength();
				if (mProgressDialog != null) {	    	
					// Progress is counted in KiB: max is the content length >> 10 and each update
					// sends total >> 10, e.g. 3,145,728 bytes gives 3072.
					mProgressDialog.setMax(  lengthOfFile >> 10  );
				}
		    	
		    	// openStream opens a second connection for the transfer; the first one only
		    	// supplies the content length.
		    	InputStream is = urlZ.openStream();
		    	// Both streams are closed on errors too.
		    	try (InputStream input = new BufferedInputStream(is);
		    			OutputStream output = new FileOutputStream( tempPic )) {

		    		byte[] data = new byte[1024];
		    		long total = 0;
		    		int count;

		    		while ((count = input.read(data)) != -1) {
		    			total += count;
		    			publishProgress((int)(total>>10));
		    			output.write(data, 0, count);
		    		}

		    		output.flush();
		    	}
		    }
		    catch(Exception e) {
		    	e.printStackTrace();
		    	result = e.toString(); 
		    }
		    // null means success; otherwise it holds the exception text.
		    return result;
		  }

		  @Override
		  protected void onProgressUpdate(Integer... values) {
			if (mProgressDialog != null) {	    	
				mProgressDialog.setProgress(values[0]);
			}
		  }

		  @Override
		  protected void onCancelled() {
			if (mProgressDialog != null) {	    	
				mProgressDialog.dismiss();
			}
		    super.onCancelled();
		  }

		  @Override
		  protected void onPostExecute(String result) {
			if (mProgressDialog != null) {	    	
				mProgressDialog.dismiss();
			}
		    // A non-null result is shown as a long toast, and the activity callback is not called.
		    if( result != null )
		    {
			    Toast my_message = Toast.makeText(activity,result,Toast.LENGTH_LONG);
			    my_message.show();
		    } else {
		    	activity.onPostExecute(result);
		    }
		    super.onPostExecute(result);
		  }
	}

}
