/*
 * Settings dialog that copies the application's configuration fields into its controls on creation
 * and writes them all back when OK is pressed. OK then persists them via saveConfig and dismisses.
 * It calls view.init if the thumbnail size changed, or else reloads thumbnails if the root folder
 * or picture extensions changed. The select-folder button opens a FolderPicker with the current
 * root folder text; the picker reports back through the DialogInterface onClick, which copies its
 * path into the root folder field. Cancel dismisses without saving.
 */
package fr.valbenor.stereoscope;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class SetupDialog extends Dialog
implements android.view.View.OnClickListener, android.content.DialogInterface.OnClickListener
{
	private stereoscopeapplication app;
	private EditText edtRootFolder;
	private Stereoscope view;
	private FolderPicker mFolderDialog;
	private View btnCancel, btnOK, btnSelectFolder;

	public SetupDialog(Context context, stereoscopeapplication theapp, Stereoscope theview)
	{
		super(context);
		app = theapp;
		view = theview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView(R.layout.setup_dialog);

		this.setTitle(app.getString(R.string.setupTitle));

		edtRootFolder = (EditText)findViewById(R.id.rootfolder);
		edtRootFolder.setText(app.rootfolder);
		edtRootFolder.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
			} });

		final EditText edt = (EditText)findViewById(R.id.pictureextensions);
		edt.setText(app.pictureExtensions);

		final RadioButton rbCrossed = (RadioButton)findViewById(R.id.rbCrossed);
		final RadioButton rbParallel = (RadioButton)findViewById(R.id.rbParallel);

		// Crossed view maps to bSwapLR true and parallel view to false; OK reads the setting back
		// from rbCrossed alone.
		rbCrossed.setChecked(app.bSwapLR);
		rbParallel.setChecked(!app.bSwapLR);

		CheckBox cb = (CheckBox)findViewById(R.id.cbHalfWidth);
		cb.setChecked(app.bHalfWidth);
		
		CheckBox cb1 = (CheckBox)findViewById(R.id.cbDebug);
		cb1.setChecked(app.bDebug);
		
		Spinner spinner = (Spinner) findViewById(R.id.spStereoMode);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	        getContext(), R.array.stmode_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(app.stereoMode);
	    
	    spinner = (Spinner) findViewById(R.id.spThumbSize);
	    adapter = ArrayAdapter.createFromResource(
		        getContext(), R.array.thsize_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    	   
	    // The spinner position is the index of the current thumbnail size in arraySize; if no
	    // entry matches, no selection is set here.
	    for (int k=0;k<arraySize.length; k++)
	    {
	    	if (arraySize[k]==app._thSize) 
	    	{
	    		spinner.setSelection(k);
	    		break;
	    	}
	    }
	    
		TextView edtDelay = (TextView)findViewById(R.id.delay);
				
		// The delay is stored in milliseconds and shown in seconds. The bar's 0 to 29 range maps
		// to 1 to 30 seconds, so 5000 ms shows "5" with progress 4.
		double d = app.nAutoSlideshowDelay/1000.0;
		String s = DoubletoString(d);

		edtDelay.setText(s);
		SeekBar delayBar = (SeekBar) findViewById(R.id.delaybar);
		delayBar.setMax(29);
		delayBar.setProgress((int)Math.round(d-1.0));
		delayBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2)
			{
				TextView edtDelay = (TextView)findViewById(R.id.delay);
				// Progress plus one gives whole seconds, matching the mapping used when the bar
				// was set.
				String s = Integer.toString(arg1+1);
				edtDelay.setText(s);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}} );
		
		CheckBox cbT = (CheckBox)findViewById(R.id.cbUseTransitions);
		cbT.setChecked(app.bUseTransitions);
		
		cbT = (CheckBox)findViewById(R.id.cbKeepOn);
		cbT.setChecked(app.bKeepOn);
		
		cbT = (CheckBox)findViewById(R.id.cbUseMediaButtons);
		cbT.setChecked(app.bUseMediaButtons);
		
		cbT = (CheckBox)findViewById(R.id.cbReverseMediaButtons);
		cbT.setChecked(app.bReverseMediaButtons);
		
		final EditText edt1 = (EditText)findViewById(R.id.margins);
		// Margins are shown as "left,center,right" and are parsed back from that form on OK.
		final String txt = Integer.toString(app._nLeftMargin)+","+Integer.toString(app._nCenterMargin)+","+Integer.toString(app._nRightMargin); 
		edt1.setText(txt);
		
		final EditText edt2 = (EditText)findViewById(R.id.webgalleryurl);
		edt2.setText(app.baseGalleryURL);

		btnOK = findViewById(R.id.buttonOK);
		btnOK.setOnClickListener( this );
		btnCancel = findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener( this );
		btnSelectFolder = findViewById(R.id.buttonSelectFolder);
		btnSelectFolder.setOnClickListener( this );
	}
	
	
	// thumbnail sizes, indexed by the thumbnail size spinner position
	static final int arraySize[] = 
		{ 
			20, 40, 60, 80, 100,
			120, 150, 200, 300, 400
		};

	/**
	 * Drops a trailing ".0" so whole numbers read as integers: 5.0 gives "5", while 2.5 stays
	 * "2.5".
	 */
	private static String DoubletoString(double d)
	{
		String s = Double.toString(d);
		if (s.endsWith(".0")) s = s.substring(0, s.length()-2);
		
		return s;
	}

		@Override
		public void onClick(View v)
		{
			if (v == btnOK)
			{
				boolean bNeedReload = false;
				final String s = edtRootFolder.getText().toString();
				
				boolean bRootFolderHasChanged;

				// Only a changed root folder updates the album path and forces a reload.
				if (!s.equals(app.rootfolder))
				{
					app.rootfolder = s;
					bRootFolderHasChanged = true;
				}
				else 
					bRootFolderHasChanged = false;
				bNeedReload |= bRootFolderHasChanged;
				
				if (bRootFolderHasChanged) {
					app.theAlbum.path = app.rootfolder = s;
				}

				final EditText edt = (EditText)findViewById(R.id.pictureextensions);
				String s1 = edt.getText().toString();

				bNeedReload |= !s1.equals(app.pictureExtensions);
				app.pictureExtensions = s1;
				
				final Spinner spinner = (Spinner)findViewById(R.id.spStereoMode);
				app.stereoMode = spinner.getSelectedItemPosition(); 
							
				final Spinner spinnerTH = (Spinner)findViewById(R.id.spThumbSize);
				int k = spinnerTH.getSelectedItemPosition();
				
				// The comparison runs before _thSize is overwritten, so the flag records whether
				// the chosen size differs from the previous one.
				boolean thSizeHasChanged = (app._thSize!=arraySize[k]);
				app._thSize = arraySize[k];

				final RadioButton rbCrossed = (RadioButton)findViewById(R.id.rbCrossed);
				app.bSwapLR = rbCrossed.isChecked();

				final CheckBox cb = (CheckBox)findViewById(R.id.cbHalfWidth);
				app.bHalfWidth = cb.isChecked();

				final CheckBox cb1 = (CheckBox)findViewById(R.id.cbDebug);
				app.bDebug = cb1.isChecked();
				
				final TextView edtDelay = (TextView)findViewById(R.id.delay);
				
				// The shown seconds are converted back to milliseconds; "5" gives 5000.
				double d = Double.parseDouble(edtDelay.getText().toString());
				app.nAutoSlideshowDelay = (int)Math.round(d*1000.0);
				
				final CheckBox cbT = (CheckBox)findViewById(R.id.cbUseTransitions);
				app.bUseTransitions = cbT.isChecked();

				final CheckBox cbT1 = (CheckBox)findViewById(R.id.cbKeepOn);
				app.bKeepOn = cbT1.isChecked();
				
				CheckBox cbT2 = (CheckBox)findViewById(R.id.cbUseMediaButtons);
				app.bUseMediaButtons = cbT2.isChecked();
				
				cbT2 = (CheckBox)findViewById(R.id.cbReverseMediaButtons);
				app.bReverseMediaButtons = cbT2.isChecked();

				final EditText edt2 = (EditText)findViewById(R.id.webgalleryurl);
				app.baseGalleryURL = edt2.getText().toString();
				
				try {
				final EditText edt1 = (EditText)findViewById(R.id.margins);
				String txt = edt1.getText().toString();

				String[] t = txt.split(",");
				// All margins are reset to zero first. The first value sets left and right, the
				// second sets center, and a third overrides right. Negatives become zero, and a
				// part that fails to parse leaves the value already set. "10,5" gives left 10,
				// center 5, right 10; "x,3" gives 0, 3, 0.
				app._nLeftMargin = app._nCenterMargin = app._nRightMargin = 0;
				if (t.length>=1) {
					try {
						app._nLeftMargin = Integer.parseInt(t[0]);
					}catch (Exception e){}
					if (app._nLeftMargin<0) app._nLeftMargin=0;
					app._nRightMargin = app._nLeftMargin;
				}
				if (t.length>=2) {
					try {
						app._nCenterMargin = Integer.parseInt(t[1]);
					}catch (Exception e){}
					if (app._nCenterMargin<0) app._nCenterMargin=0;
				}
				if (t.length>=3) {
					try {
						app._nRightMargin = Integer.parseInt(t[2]);
					}catch (Exception e){}
					if (app._nRightMargin<0) app._nRightMargin=0;
				}
				} catch (Exception e){
					//ignore
				}
				
				app.saveConfig();
				dismiss();
				
				// A new thumbnail size takes precedence: init is called instead of a plain
				// thumbnail reload.
				if (thSizeHasChanged){
					view.init();
				}else 
				if (bNeedReload){
					view.loadThumbnails(true,false);
				}
				

			}else {
				if (v == btnCancel){

					dismiss();

				}else {
					if (v == btnSelectFolder){
						mFolderDialog = new FolderPicker(getContext(),this,0,edtRootFolder.getText().toString());
						mFolderDialog.show();

					}
				}

			}

		}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the folder picker's result is handled; its path replaces the root folder text,
		// which OK later compares with the stored folder.
		if (dialog == mFolderDialog)
		{
			edtRootFolder.setText(mFolderDialog.getPath());
		}
		
	}

}
