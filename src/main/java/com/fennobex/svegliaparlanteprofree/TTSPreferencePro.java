/*
 * Edits the spoken-message settings of one alarm: the caller passes current values as intent
 * extras, which are kept both as originals and as working copies. The widget listeners change only
 * the working copies, and saveValue packs phrase, time mode, fade-in, repeat count and
 * audio-message fields into a RESULT_OK intent, sent by both Save and Back. Revert finishes with
 * no result set. Recording an audio message is delegated to AudioMsgRecordDialog through
 * startActivityForResult, and its reply replaces the working audio fields. A banner ad is loaded
 * and paused, resumed and destroyed with the activity.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class TTSPreferencePro extends AppCompatActivity {

	
	/**
	 * Request code shared by openRecordDialog and onActivityResult so the recorder's reply can be
	 * recognised.
	 */
	private static final int REQUEST_CODE_AUDIORECORD = 1;

	private EditText city;
	private String cityTxt;
	private int degree;
	private EditText phrasetxt;

	private boolean fadeinTts;
	private boolean weather;
	private RadioButton degreeC_rbtn;
	private RadioButton degreeF_rbtn;
	private int repeatTts;



	private CheckBox mFrase_loop;

	private int sayTime;


	private Spinner spinner_loop;


	
	/**
	 * Fields ending in _original hold values exactly as received and are used to set up the
	 * widgets; the unsuffixed fields are what the listeners edit.
	 */
	private String phrasetxt_original;

	private int sayTime_original;

	private boolean fadeintts_original;
	private int repeattts_original;

	private boolean weather_original;

	private String city_original;
	private int degree_original;
	private RadioGroup rgroup_degree;
	private RadioGroup rgroup_saytime;
	private CheckBox mTts_frase_fadein;
	private CheckBox mWeather;




	//Audio message
	private boolean audiomsg = false;
	private boolean audiomsg_original = false;
	private String audiofilename = "";
	private String audiofilename_original = "";
	private int volume = 0;
	private TextView audiofilenametxt;
	private boolean folderAvailable = false;
	private int sd = 0;
	private Button mWeatherOkBtn;
	private Button mPhraseOkBtn;
	private Uri audiouri = null;


	//*************** Ads ****************//

	AdView mAdView;

	/**
	 * Text appended to the phrase by labelclick.
	 */
	private String labeltxt = "";

	private Button mSaveBtn;
	private Button mRevertBtn;
	private ImageButton mMicBtn;
	private CheckBox audiochkbox;
	private RadioButton mNo_time;
	private RadioButton mTime_before;
	private RadioButton mTime_after;
	private RadioButton mTime_after_before;


	@Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setContentView(R.layout.ttspreference);

		// *********  AdView Initializing ********//
		mAdView = (AdView) findViewById(R.id.adView);
		// The banner stays as laid out until a load finishes; it is shown on success and removed
		// from layout on failure.
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Code to be executed when an ad finishes loading.
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Code to be executed when an ad request fails.
				mAdView.setVisibility(View.GONE);
			}
		});

		// *********  Create an ad request. ********//
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// **********Action bar **********//
		ActionBar bar = getSupportActionBar();
		bar.setTitle(getResources().getString(R.string.app_name_short));
		bar.setDisplayShowHomeEnabled(true);
		bar.setDisplayShowHomeEnabled(true);
		bar.setLogo(R.drawable.ic_launcher_svparlante);
		bar.setDisplayUseLogoEnabled(true);

		// ********* Read the bundle **********//
		Bundle b = getIntent().getExtras();
		// These keys are read with get() and cast, so saytime, fadeintts, repeattts, weather and
		// degree must be present: a missing key gives null and unboxing it throws
		// NullPointerException.
		phrasetxt_original  = (String) b.get("phrasetxt");
		sayTime_original  = (Integer) b.get("saytime");
		fadeintts_original = (Boolean) b.get("fadeintts");
		repeattts_original = (Integer) b.get("repeattts");
		weather_original = (Boolean) b.get("weather");
		city_original = (String) b.get("city");
		degree_original = (Integer) b.get("degree");

		// The typed getters fall back to false and 0 when audiomsg or volume is absent.
		audiomsg_original = b.getBoolean("audiomsg");
		audiofilename_original = b.getString("audiofilename");
		volume = b.getInt("volume");

		labeltxt = b.getString("label");

		// Working copies start equal to the originals; because Revert never calls setResult, the
		// caller then gets RESULT_CANCELED and keeps its own values.
		this.audiomsg = audiomsg_original;
		this.audiofilename = audiofilename_original;


		this.sayTime = sayTime_original;
		this.fadeinTts = fadeintts_original;
		this.repeatTts = repeattts_original;

		this.weather = weather_original;
		this.cityTxt = city_original;
		this.degree = degree_original;

		// ****** Frase **********//
		phrasetxt = (EditText) findViewById(R.id.idtext);
		phrasetxt.setText(phrasetxt_original);
		mTts_frase_fadein = (CheckBox) findViewById(R.id.tts_frase_fadein);
		mTts_frase_fadein.setChecked(fadeintts_original);
		mTts_frase_fadein.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
		    boolean checked = ((CheckBox) v).isChecked();
		    // Fade-in is tracked on click; the repeat spinner below clears it whenever a repeating
		    // choice is made.
		    fadeinTts = checked;
			}
		});

		// ****** No time, time after, before, before and after ********//
		mNo_time = (RadioButton) findViewById(R.id.no_time);
		mTime_before = (RadioButton) findViewById(R.id.time_before_the_phrase);
		mTime_after = (RadioButton) findViewById(R.id.time_after_phrase);
		mTime_after_before = (RadioButton) findViewById(R.id.time_after_and_before_phrase);

		// Maps the stored time code to a radio button; a code other than 0, 1, 2 or 4 leaves none
		// checked, while sayTime still keeps that code until the user picks one.
		if(sayTime_original == 0)
			mTime_after.setChecked(true);
		else if(sayTime_original == 1)
			mNo_time.setChecked(true);
		else if(sayTime_original == 4)
			mTime_before.setChecked(true);
		else if(sayTime_original == 2)
			mTime_after_before.setChecked(true);


		rgroup_saytime= (RadioGroup) findViewById(R.id.timeradiobt_group);
		rgroup_saytime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				 // Inverse of the mapping above, e.g. choosing the before-the-phrase button stores
				 // 4.
				 if (checkedId == R.id.time_after_phrase) {
		        	sayTime = 0;						// after
		        } else if (checkedId == R.id.no_time) {
		        	sayTime = 1;						// no time
		        	
		        } else if (checkedId == R.id.time_after_and_before_phrase) {
		        	sayTime = 2;						// before and after
		        } else if (checkedId == R.id.time_before_the_phrase) {
		        	sayTime = 4;						// before
		        } 
			}
		});

		// *********   Repeat phrase ********//
		spinner_loop = (Spinner) findViewById(R.id.spinner_loop);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_loop_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_loop.setAdapter(adapter);
		// Repeat codes map to spinner positions as 0→4, 1→0, 2→1, 3→2, 5→3; fade-in stays
		// available only for code 0, the others uncheck and disable it.
		if(repeattts_original == 0)
		{
			spinner_loop.setSelection(4);
			mTts_frase_fadein.setEnabled(true);
		}
		else if(repeattts_original == 1)
		{
			spinner_loop.setSelection(0);
			mTts_frase_fadein.setChecked(false);
			mTts_frase_fadein.setEnabled(false);
		}
		else if(repeattts_original == 2)
		{
			spinner_loop.setSelection(1);
			mTts_frase_fadein.setChecked(false);
			mTts_frase_fadein.setEnabled(false);
		}
		else if(repeattts_original == 3)
		{
			spinner_loop.setSelection(2);
			mTts_frase_fadein.setEnabled(false);
			mTts_frase_fadein.setChecked(false);
		}
		else if(repeattts_original == 5)
		{
			spinner_loop.setSelection(3);
			mTts_frase_fadein.setEnabled(false);
			mTts_frase_fadein.setChecked(false);
		}
			
		
		spinner_loop.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {

	        	// Turns a position back into a repeat code, e.g. position 3 gives repeatTts 5, and
	        	// every position except 4 also forces fadeinTts to false to match the disabled
	        	// checkbox.
	        	if(pos == 4){
	        		mTts_frase_fadein.setEnabled(true);
	    			repeatTts = 0;
	        	}
	        	else if(pos == 0){
	        		mTts_frase_fadein.setEnabled(false);
	    			mTts_frase_fadein.setChecked(false);
	    			fadeinTts = false;
	    			repeatTts = 1;
	        	}
	        	else if(pos == 1)
	        	{
	        			mTts_frase_fadein.setEnabled(false);
	        			mTts_frase_fadein.setChecked(false);
	        			repeatTts = 2;
	        			fadeinTts = false;
	        	}
	        	else if(pos == 2)
	        	{
	        			mTts_frase_fadein.setEnabled(false);
	        			mTts_frase_fadein.setChecked(false);
	        			repeatTts = 3;
	        			fadeinTts = false;
	        	}
	        	else if(pos == 3)
	        	{
	        			mTts_frase_fadein.setEnabled(false);
	        			mTts_frase_fadein.setChecked(false);
	        			repeatTts = 5;
	        			fadeinTts = false;
	        	}	        		
	        	
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        	// Only disables fade-in; repeatTts and fadeinTts keep their last values.
	        	mTts_frase_fadein.setEnabled(false);
	        }
	    });

		// ****** Save values and finish the activity  *******//
		mSaveBtn = (Button)findViewById(R.id.save);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	// saveValue must run before finish so the result intent is set when the activity
            	// closes.
            	saveValue();
            	finish();
            }
        });

		// ****** Discard changes and finish the activity  *******//
		mRevertBtn = (Button)findViewById(R.id.revert);
		mRevertBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	finish();
            }
        });

		// ****** Record the audio message for the alarm *******//
		
		mMicBtn = (ImageButton)findViewById(R.id.microfonoid);
		mMicBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            	openRecordDialog();
            }
        });

		audiofilenametxt = (TextView) findViewById(R.id.txtaudiofilename);
		audiofilenametxt.setText(audiofilename_original);		
		
		audiochkbox = (CheckBox) findViewById(R.id.audiovocalchkbox);
		audiochkbox.setChecked(audiomsg_original);

		audiochkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checking the box while no file name is held opens the recorder straight away.
				audiomsg = ((CheckBox) v).isChecked();
				if (audiomsg) {
					
					audiofilenametxt.setEnabled(true);
					mMicBtn.setImageResource(R.drawable.microfonobtn);
					mMicBtn.setEnabled(true);
					if (audiofilename.length() < 1) {
						openRecordDialog();
					}
					audiofilenametxt.setVisibility(View.VISIBLE);
				}
				else {
					
					// Unchecking only hides the file name and disables the mic; audiofilename is
					// kept, so checking again reuses it without recording.
					mMicBtn.setImageResource(R.drawable.microfonobtndis);
					mMicBtn.setEnabled(false);
					audiofilenametxt.setVisibility(View.GONE);
				}
			}
		});
		
		if (audiomsg_original){
			
			audiofilenametxt.setEnabled(true);
			audiofilenametxt.setVisibility(View.VISIBLE);
			mMicBtn.setImageResource(R.drawable.microfonobtn);
			mMicBtn.setEnabled(true);
		}
		else {
			mMicBtn.setEnabled(false);
			audiofilenametxt.setVisibility(View.GONE);
		}
			
		// Stores the storage state in sd and compares it; read-only storage fails the check as
		// well, so recording is blocked and the file-name view shows the warning in red instead.
		if((this.sd = checkingSD())!=SD_AVAILABLE){
			Toast.makeText(getApplicationContext(), getString(R.string.sd_not_available), Toast.LENGTH_SHORT).show();
			
			audiofilenametxt.setTextColor(getResources().getColor(R.color.myred));
			audiofilenametxt.setText(getString(R.string.sd_not_available));
			audiofilenametxt.setVisibility(View.VISIBLE);
			
			audiochkbox.setEnabled(false);
			mMicBtn.setImageResource(R.drawable.microfonobtndis);
			mMicBtn.setEnabled(false);
		}

    }


	private boolean CheckIntConn(){
		ConnectivityManager cM = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cM.getActiveNetworkInfo();
	    if (netInfo != null)
	    {
	        return true;
	    }
	    return false;
	}

	/**
	 * A null phrase is sent as an empty string; uri stays null unless a recording reply arrived,
	 * and vocalAudioR is sent as true on every save.
	 */
	public void saveValue(){// set the result
		Intent result = new Intent(); 
		
		if(this.phrasetxt.getText()!=null)
			result.putExtra("phrasetxt", this.phrasetxt.getText().toString());
		else 
			result.putExtra("phrasetxt", "");
		result.putExtra("saytime", this.sayTime);
		result.putExtra("fadeintts", this.fadeinTts);
		result.putExtra("repeattts", this.repeatTts);
		result.putExtra("uri", this.audiouri);
		result.putExtra("vocalAudioR", true);
		result.putExtra("audiofilename", this.audiofilename);
		result.putExtra("audiomsg", this.audiomsg);
		setResult(Activity.RESULT_OK, result);
	}
	
	@Override
    public void onBackPressed() {
        
    	// Back saves like the Save button, so leaving by Back keeps the edits.
    	saveValue();
        
    	finish();
    }
	
	// ********  Result of the audio recording dialog *********//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the recorder's reply is handled, and a reply with no data leaves the working audio
		// fields unchanged.
		if (requestCode == REQUEST_CODE_AUDIORECORD) {
			if (data != null) {
				try {
					Bundle b = data.getExtras();
					// The recorder's uri, flag and file name replace the working copies, so the
					// next saveValue returns them.
					audiouri = (Uri) b.get("uri");

					boolean vocalAudioRecorderRead = b
							.getBoolean("vocalAudioR");
					audiomsg = b.getBoolean("audiomsg");
					audiofilename = b.getString("audiofilename");
					audiofilenametxt.setText(audiofilename);
					audiofilenametxt.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					
				}
			}
		}
	}

	private void openRecordDialog() {

		// Hands the current working flag, file name and volume to the recorder so it starts from
		// them.
		Intent openvocalaudiorecorder = new Intent(this, AudioMsgRecordDialog.class);
		openvocalaudiorecorder.putExtra("audiomsg", audiomsg);
		openvocalaudiorecorder.putExtra("audiofilename", audiofilename);
		openvocalaudiorecorder.putExtra("volume", volume);
		startActivityForResult(openvocalaudiorecorder, REQUEST_CODE_AUDIORECORD);
	}
	
	public static final int SD_NOT_AVAILABLE = 0;
	public static final int SD_AVAILABLE = 1;
	public static final int SD_READ_ONLY = 2;

	
	/**
	 * Maps the external storage state to one of the three SD_ constants; any state besides mounted
	 * or mounted read-only counts as not available.
	 */
	public int checkingSD(){
		
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    return SD_AVAILABLE;
		    
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    return SD_READ_ONLY;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    return SD_NOT_AVAILABLE;
		}
	}


	/**
	 * Adds the label after the current phrase with one space between, e.g. phrase "Wake up" and
	 * label "Gym" give "Wake up Gym".
	 */
	public void labelclick(View v){

		if(this.phrasetxt.getText()!=null)
			this.phrasetxt.setText(this.phrasetxt.getText().toString()+" "+labeltxt );
		else
			this.phrasetxt.setText(labeltxt);
	}

	@Override
	public void onPause() {
		// The ad is paused before the activity pauses, resumed after it resumes, and destroyed
		// before it is torn down.
		mAdView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdView.resume();
	}

	@Override
	public void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}

}
