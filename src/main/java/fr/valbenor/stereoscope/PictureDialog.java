/*
 * Dialog for editing one picture's location, date and time, comment and GPS text. Date edits go
 * into datepic, a working copy that the date and time pickers change and that the checkbox can
 * clear. Nothing reaches the picture until OK, which runs savePictureInfo, saves the album index,
 * dismisses, and refreshes the list row when the grid view is off. Cancel only dismisses, leaving
 * the picture untouched.
 */
package fr.valbenor.stereoscope;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;

public class PictureDialog extends Dialog
{
	private stereoscopeapplication app;
	private StereoPicture pic;
	private Stereoscope parentView;
	private int position;
	/**
	 * Working date edited by the pickers; null means no date has been chosen yet.
	 */
	private Date datepic = null;
	
	public PictureDialog(Stereoscope context,stereoscopeapplication theapp, int theposition, StereoPicture thepic)
	{
		super( context );
		app = theapp;
		parentView = context;
		pic = thepic;
		position = theposition;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView(R.layout.picture_dialog);
		
		this.setTitle(app.getString(R.string.pictureInfoTitle));
		final TextView tv = (TextView)findViewById(R.id.picturenum);
		// The string resource is a template: "xxx" becomes the 1-based position and "yyy" the
		// album size, so position 2 in a 10-picture album gives 3 and 10. The path is then
		// appended.
		final String s = app.getString(R.string.picturenum).replace("xxx", Integer.toString(position+1)).replace("yyy", Integer.toString(app.theAlbum.images.size())) + pic.getPathName();
		tv.setText(s);
		
		final EditText et = (EditText)findViewById(R.id.location);
		et.setText(pic.getLocation());
		
		TextView tv1 = (TextView)findViewById(R.id.datevalue);
		if (pic.getDate()!=null) tv1.setText(stereoscopeapplication.dformat2.format(pic.getDate()));
		
		CheckBox cb = (CheckBox) findViewById(R.id.cbUseDate);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				Button btnDate = (Button) findViewById(R.id.pickDate);
				Button btnTime = (Button) findViewById(R.id.pickTime);
				
				btnDate.setEnabled(isChecked);
				btnTime.setEnabled(isChecked);
				// Clearing the working date when the box is unchecked makes the next pick start
				// again from the current time.
				if (!isChecked) datepic = null;
			}});
		
		Button btnDate = (Button) findViewById(R.id.pickDate);
		Button btnTime = (Button) findViewById(R.id.pickTime);

		if (pic.getDate() != null) {
			// A copy, so picker edits do not alter the picture's date unless OK saves it.
			datepic = new Date(pic.getDate().getTime());
			// Checking the box after the listener is attached lets the listener enable both
			// buttons. The else branch disables them directly, because the box may already be
			// unchecked and so raise no change.
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
			btnDate.setEnabled(false);
			btnTime.setEnabled(false);
		}

		btnDate.setOnClickListener(new View.OnClickListener(){

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// Starts from now when no date is set. The deprecated getters give years since
				// 1900, hence the +1900, and a zero-based month, which is the form
				// DatePickerDialog takes.
				if (datepic == null) datepic = new Date();
				
				
				final DatePickerDialog dpd = new DatePickerDialog(
						getContext(), 
						mDateSetListener,
						datepic.getYear()+1900,datepic.getMonth(), datepic.getDate()
						);
				dpd.show();
			}});

		btnTime.setOnClickListener(new View.OnClickListener(){

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				if (datepic == null) datepic = new Date();
				
				TimePickerDialog dpd = new TimePickerDialog(
						getContext(), 
						mTimeSetListener,datepic.getHours(),
						datepic.getMinutes(), DateFormat.is24HourFormat(getContext())
						);
				dpd.show();
			}});
		
		
		final EditText et1 = (EditText)findViewById(R.id.comment);
		et1.setText(pic.getComment());
		
		final EditText et2 = (EditText)findViewById(R.id.gps);
		et2.setText(pic.getGps());
		
		final Button button = (Button) findViewById(R.id.buttonOK);
		button.setOnClickListener( new OKListener());
		
		final Button button1 = (Button) findViewById(R.id.buttonCancel);
		button1.setOnClickListener( new CancelListener());
	}

	/**
	 * Both picker listeners write into datepic, which the button handlers set to non-null before
	 * showing a picker.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = 
			new DatePickerDialog.OnDateSetListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// Reverses the +1900 offset; the month arrives zero-based, just as Date stores it.
			datepic.setYear(year-1900);
			datepic.setMonth(monthOfYear);
			datepic.setDate(dayOfMonth);

			updateDisplay();
		}
	};
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = 
			new TimePickerDialog.OnTimeSetListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			datepic.setHours( hourOfDay);
			datepic.setMinutes( minute);
			// Seconds are zeroed because the time picker only sets hours and minutes.
			datepic.setSeconds( 0 );

			updateDisplay();
		}
	};

	private void updateDisplay() {
		TextView tv = (TextView)findViewById(R.id.datevalue);
		tv.setText(
				stereoscopeapplication.dformat2.format(datepic));
	}
	
	private class CancelListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0)
		{
			PictureDialog.this.dismiss();

		}}

	private class OKListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			savePictureInfo();
			app.theAlbum.saveIndexFile(app, true);
			PictureDialog.this.dismiss();
			if (!app.bUseGrid) parentView.refreshView(position);
		}} 
	
	private class SaveListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) 
		{
			savePictureInfo();
			app.theAlbum.saveIndexFile(app, true);
			PictureDialog.this.dismiss();
			if (!app.bUseGrid) parentView.refreshView(position);
		}}

	private boolean savePictureInfo() {
		final EditText et = (EditText)findViewById(R.id.location);
		String s = et.getText().toString();
		// Empty fields are stored as null so that hasLocation, hasComment and hasGPS treat them as
		// absent.
		pic.setLocation(s.length()>0?s:null);

		final EditText et1 = (EditText)findViewById(R.id.comment);
		s = et1.getText().toString();
		pic.setComment(s.length()>0?s:null);
		
		CheckBox cb = (CheckBox) findViewById(R.id.cbUseDate); 
		// The working Date object itself is stored, and only while the box is checked; otherwise
		// the picture's date is cleared.
		pic.setDate(cb.isChecked()?datepic:null);
		
		final EditText et2 = (EditText)findViewById(R.id.gps);
		s = et2.getText().toString();
		pic.setGps(s.length()>0?s:null);

		return true;
	}
}
