/*
 * Edits one album's name, description and preview picture number in a dialog. onCreate fills the
 * fields from the album. OK writes them back, saves the album's index file, closes the dialog and
 * has the parent activity rebuild its list. Cancel only closes, leaving the album untouched.
 */
package fr.valbenor.stereoscope;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AlbumInfoDialog extends Dialog {
	private stereoscopeapplication	app;
	private AlbumsActivity parentView;
	private StereoAlbum alb;
	
	public AlbumInfoDialog(AlbumsActivity parent, stereoscopeapplication theapp, int theposition, StereoAlbum thealb) {
		super(parent);
		
		app = theapp;
		parentView = parent;
		alb = thealb;
	}	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albuminfo_dialog);
		setTitle(app.getString(R.string.albumInfoTitle));
		
		TextView tv = (TextView)findViewById(R.id.albumpath);
		String s = app.getString(R.string.albumpath);
		s += " " + alb.getPath();
		tv.setText(s);
		EditText et = (EditText)findViewById(R.id.name);
		String s1 = alb.getName();
		et.setText(s1);
		et = (EditText)findViewById(R.id.description);
		et.setText(alb.getDescription());
		et = (EditText)findViewById(R.id.previewImage);
		s = Integer.toString(alb.previewImage);
		et.setText(s);
		
	    Button btnOK = (Button)findViewById(R.id.buttonOK);
	    btnOK.setOnClickListener(new OKListener());
	    Button btnCancel = (Button)findViewById(R.id.buttonCancel);
	    btnCancel.setOnClickListener(new CancelListener());
	}

    private boolean saveAlbumInfo() {
    	EditText et = (EditText)findViewById(R.id.name);
    	String str = et.getText().toString();
    	// An empty field is stored as null, not as an empty string.
    	alb.setName(str.length() > 0 ? str : null);
    	et = (EditText)findViewById(R.id.description);
    	str = et.getText().toString();
    	alb.setDescription(str.length() > 0 ? str : null);
    	et = (EditText)findViewById(R.id.previewImage);
    	// Input that doesn't parse, such as an empty field or "abc", falls back to 1. No range
    	// check is made here, and the list shows no thumbnail for a number outside the album.
    	int n = 1;
    	try {
            n = Integer.parseInt(et.getText().toString());
       } catch (Exception ex) {}
    	alb.previewImage = n;
    	return true;
    }

    private class CancelListener implements View.OnClickListener {
        public void onClick(View v) {
        	dismiss();
        }
    }
    
    private class OKListener implements View.OnClickListener {
        public void onClick(View v) {
        	saveAlbumInfo();
        	alb.saveIndexFile(app, true);
        	AlbumInfoDialog.this.dismiss();
        	// Runs after the save so the reloaded list reads the edited index file.
        	parentView.init();
        }
    }

}
