/*
 * Lets the user pick an optional date and returns it to the caller. Year, month and day come in as
 * extras, and -1 in any of them means no date. The date button opens a DatePickerDialog through
 * the managed showDialog and onCreateDialog pair, whose listener stores the choice and refreshes
 * the shown text. Save returns all three values with RESULT_OK, No date resets them to -1 without
 * closing, and Revert finishes with no result set.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class TimeDatePreference extends Activity {


	 int mYear;
	 /**
	  * Zero-based month, as DatePicker and Calendar.MONTH use (January is 0).
	  */
	 int mMonth;
	 int mDayofmonth;
	 
	 /**
	  * Shared by both dialogs built in onCreateDialog; stores the picked date and redraws the
	  * text.
	  */
	 private DatePickerDialog.OnDateSetListener mDateSetListener =
	            new DatePickerDialog.OnDateSetListener() {
	        @Override
	        public void onDateSet(DatePicker view, int year, 
	                              int monthOfYear, int dayOfMonth) {
	            mYear = year;
	            mMonth = monthOfYear;
	            mDayofmonth = dayOfMonth;
	            updateDate();
	        }
	    };

	private TextView dateTxt;


	private Button mDateBtn;
	private Button mNoDateBtn;
	static final int DATE_DIALOG_ID = 1;
	
	private Button mSaveBtn;
	private Button mRevertBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
       super.onCreate(savedInstanceState);
       // Must come before setContentView, since window features cannot be requested once content
       // is set.
       requestWindowFeature(Window.FEATURE_NO_TITLE);

       // ********* Read the bundle **********//
       Bundle b = getIntent().getExtras();
       
       // If any extras exist, all three keys must be present, because the casts unbox and a
       // missing key throws NullPointerException.
       if (b != null) {
			mYear = (Integer) b.get("year"); 
			mMonth = (Integer) b.get("month");
			mDayofmonth = (Integer) b.get("dayofmonth");
       }     
       else {
    	   mYear = -1;
    	   mMonth = -1;
    	   mDayofmonth = -1;
       }
     
       setContentView(R.layout.timedate_pref);
		
		this.dateTxt = (TextView) this.findViewById(R.id.datetxt);
       
        

		mDateBtn = (Button) findViewById(R.id.btnsetdate);
        mDateBtn.setOnClickListener(new  View.OnClickListener() {

            public void onClick(View v) {
            	// Managed dialogs are created once per id and reused, so the start date chosen in
            	// onCreateDialog applies only to the first opening.
            	showDialog(DATE_DIALOG_ID);
            }
        });
        
        // No date button
        mNoDateBtn = (Button) findViewById(R.id.btnnodate);
        mNoDateBtn.setOnClickListener(new  View.OnClickListener() {

            public void onClick(View v) {
            	dateTxt.setText(getString(R.string.nodate));
            	// Only resets the fields and the text; Save must still be pressed to return the
            	// no-date state.
            	mYear = -1;
            	mMonth = -1;
            	mDayofmonth = -1;
 	          
            }
        });
		        
		// ****** Save values and finish the activity  *******//
		mSaveBtn = (Button)findViewById(R.id.save);
		mSaveBtn.setOnClickListener(new  View.OnClickListener() {

            public void onClick(View v) {
            	
            	Intent result = new Intent(); 
        		result.putExtra("year", mYear);
        		result.putExtra("month", mMonth);
        		result.putExtra("dayofmonth", mDayofmonth);

        		setResult(Activity.RESULT_OK, result);
        		finish();
            }
        });
		
		// ****** Discard changes and finish the activity  *******//
		mRevertBtn = (Button)findViewById(R.id.revert);
		mRevertBtn.setOnClickListener(new  View.OnClickListener() {

            public void onClick(View v) {
            	
            	finish();
            }
        });
		
		
		// Needs dateTxt, found above, to show the incoming date or the no-date text.
		updateDate();
					
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
        	// If any part is -1 the picker starts on today's date instead, e.g. when no date was
        	// passed in.
        	if(mYear == -1 || mDayofmonth == -1 || mMonth == -1){
        		// get the current date
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
        		return new DatePickerDialog(this, mDateSetListener, year, month, day);
        	}
 		
		       
            return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDayofmonth);
        }
        // Any other dialog id has no dialog.
        return null;
    }
    
     
    // updates the date we display in the TextView
    private void updateDate() {
    	// A single -1 in any field is enough to show the no-date text.
    	if(mYear == -1 || mDayofmonth == -1 || mMonth == -1){
    		dateTxt.setText(getString(R.string.nodate ));
    	}
    	else {
    		// Starts from the current moment and replaces only year, month and day; the lenient
    		// Calendar rolls an out-of-range day forward, e.g. month 1 day 30 becomes a day in
    		// March.
    		Calendar d = Calendar.getInstance();	
        	d.set(Calendar.YEAR, mYear);
    		d.set(Calendar.MONTH, mMonth);
    		d.set(Calendar.DAY_OF_MONTH, mDayofmonth);
    		
 		   // Uses the device's short date format, so the displayed order and separators follow
 		   // user settings.
 		   java.text.DateFormat df = DateFormat.getDateFormat(this.getBaseContext());
 		   String formattedDate = df.format(d.getTime());
 		   
 		   dateTxt.setText(formattedDate);
    	}
    	
    }

       
}
