/*
 * Preference whose dialog holds one bar for a spoken alarm volume: letting go of the bar speaks
 * the wake-up phrase with the music stream set to that value. The positive button stores the bar
 * value and makes it the new starting value, and any other button stores the starting value again.
 * Each close shuts the text-to-speech engine down and restores the music level read in the
 * constructor; the next dialog binding builds a new engine.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class VolumeTTSPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener,TextToSpeech.OnInitListener {

		
	private static final String androidns = "http://schemas.android.com/apk/res/android";

	private SeekBar mBar;

	private TextView mMessageText, mValueText;

	private TextToSpeech mTts;

	/**
	 * mMax fixes the bar's top at 15 regardless of the stream's own maximum.
	 */
	private int mDefault = 11, mMax = 15, mValue = 0;

	/**
	 * Live bar value; initValue holds the last saved one.
	 */
	private int volume =13;

	private static final int DIALOG_TTS_ERROR = 1;

	private AudioManager am;

	private int amStreamMusicVol = 10;
	private int oldValue;
	int initValue;
	/**
	 * True after the engine is shut down, telling onBindDialogView to build a new one.
	 */
	boolean mtTsStop = false;
	String testo;
	
	public VolumeTTSPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mTts = new TextToSpeech(context, this);
		mtTsStop=false;


		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Read once here; every dialog close writes this level back, so a change made elsewhere
		// after construction is overwritten.
		amStreamMusicVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);


		testo = context.getString(R.string.wakeUp);

		am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

	}


	
	 @Override
	 public void onInit(int status) {
	        if (status == TextToSpeech.SUCCESS) {
	            try{
	            // The engine uses the device locale; missing or unsupported data, an exception or
	            // a failed start all end in the error dialog.
	            int result = mTts.setLanguage(Locale.getDefault());
	            if (result == TextToSpeech.LANG_MISSING_DATA ||
	                result == TextToSpeech.LANG_NOT_SUPPORTED) {
	                showDialog(DIALOG_TTS_ERROR);
	            }
	           
	            
	            }catch (Exception exV) {
	                showDialog(DIALOG_TTS_ERROR);
	            }
	        } else {
	            // Initialization failed.
	            showDialog(DIALOG_TTS_ERROR);
	        }
	    }

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {

		this.volume = value;

		// Listeners are told of each step, but their answer is not used, so the value is kept
		// either way.
		callChangeListener(value);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {

		// Speaking only on release keeps a drag from restarting the phrase at every step.
		sayWakeUp();
	}

	private void sayWakeUp() {


		// The test level is set on the whole music stream; onClick puts the earlier level back.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

		mTts.speak(testo, TextToSpeech.QUEUE_FLUSH, null);

	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 5, 10, 5);

		mMessageText = new TextView(getContext());
		mMessageText.setText(getSummary());
		layout.addView(mMessageText);

		mValueText = new TextView(getContext());
		mValueText.setText("");
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);

		layout.addView(mValueText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mBar = new SeekBar(getContext());
		mBar.setOnSeekBarChangeListener(this);
		mBar.setPadding(15, 0, 15, 0);
		layout.addView(mBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mBar.setMax(this.mMax);

		// initValue comes from setVolumePref, which has to run before the dialog opens or the bar
		// starts at 0.
		mBar.setProgress(initValue);

		oldValue = initValue;

		return layout;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		Log.v("onBindDialogView");

		// A close shut the engine down, so a new one is built each time the dialog is shown again.
		if (mtTsStop) {
			mTts = new TextToSpeech(getContext(), this);
			mtTsStop=false;
		}

	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Positive keeps the bar value and makes it the new starting point; any other button
		// writes the starting value back.
		if (which == DialogInterface.BUTTON_POSITIVE) {

			if (shouldPersist()) {
				persistInt(volume);
				initValue = volume;
			}

		} else {
			if (shouldPersist())
				persistInt(initValue);

		}

		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mtTsStop=true;
		}
		// The tested level was set on the whole music stream; put the user's own back.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicVol, 0);

		super.onClick(dialog, which);

	}

	/**
	 * Sets the starting and live values together, so an untouched dialog saves the same value.
	 */
	public void setVolumePref(int val) {

		initValue = val;
		volume = val;

	}
	
	/**
	 * For the owner to call when leaving; marks the engine for rebuilding as a dialog close does.
	 */
	public void shutdownTTS() {
		
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
			mtTsStop = true;
		}
	}

	  /**
	   * Only the TTS error id shows anything: an alert whose OK button just dismisses it.
	   */
	  protected void showDialog(int id) {

		  if (id == DIALOG_TTS_ERROR) {
	            new AlertDialog.Builder(getContext())
	                .setIcon(R.drawable.ic_launcher_svparlante)
	                .setTitle(R.string.dialog_tts_error_title)
	                .setMessage(R.string.dialog_tts_error_message)
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                         // click on "OK"
	                    }
	                })
	                .create()
	                .show();
	        }
		
		}
	
	
}
