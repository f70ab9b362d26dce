/*
 * Screen that lets the user tune speech rate and pitch for a spoken phrase and hear the result
 * before keeping it. It reads the phrase, pitch, speed and volume from the launching intent,
 * mirrors the two bars into speed and pitch, and speak() applies them to a text-to-speech engine
 * on the music stream. Save hands pitch, speed and the volume it was given back as the activity
 * result, while revert just closes. onStop puts back the music stream level read at creation and
 * shuts the engine down, and onRestart builds a new one.
 */
package com.fennobex.svegliaparlanteprofree;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class VocalParameterPrefPro extends AppCompatActivity implements
		TextToSpeech.OnInitListener, SeekBar.OnSeekBarChangeListener,
		TextToSpeech.OnUtteranceCompletedListener {

	private static final String TAG = "PhoneTalking";
	private static final Random RANDOM = new Random();
	private AudioManager am;
	/**
	 * Music stream level found at creation; onStop writes it back after speak() has changed it.
	 */
	private int amStreamMusicVol = 10;
	String phrasetxt_original;
	private int MY_DATA_CHECK_CODE = 0;
	private SeekBar mSeekSpeed;
	private SeekBar mSeekPitch;
	int volume_original;
	String ttstext;

	Float pitch_original; // val iniziale alta su 1
	Float speed_original; // val iniziale alta su 1
	private Button mResetBtn;
	private Button mSaveBtn;
	private Button mRevertBtn;
	private Button mSpeakButton;
	private Button mTestBtn;
	/**
	 * Current bar values, scaled so progress 100 means 1.0; save returns these.
	 */
	private float speed, pitch;
	private int volume;
	/**
	 * Set true in onInit once the chosen language is usable.
	 */
	boolean TTS = false;
	int maxVol = 15;

	private TextToSpeech mTts;

	AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle item = getIntent().getExtras();

		phrasetxt_original = (String) item.get("phrasetxt");
		// getFloat gives 0 when the key is absent, which leaves the bar at 0.
		pitch_original = item.getFloat("pitch");
		speed_original = item.getFloat("speed");
		volume_original = item.getInt("volume");

		speed = speed_original;
		pitch = pitch_original;
		volume = volume_original;

		setContentView(R.layout.vocalparameterpref);

		  // Look up the AdView as a resource and load a request.
        mAdView = (AdView) this.findViewById(R.id.adView);
        // The ad view is shown only after an ad loads and removed from the layout when a request
        // fails.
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
        AdRequest adRequest = new AdRequest.Builder().build();
       
        mAdView.loadAd(adRequest);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(this.getResources().getString(R.string.app_name_short));
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setLogo(R.drawable.ic_launcher_svparlante);
		actionBar.setDisplayUseLogoEnabled(true);

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		amStreamMusicVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// The engine starts asynchronously; onInit is called back on this activity once it is
		// ready or has failed.
		mTts = new TextToSpeech(this, this);

		mSpeakButton = (Button) findViewById(R.id.speak_button);
		mSpeakButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speak();
			}
		});

		mSeekSpeed = (SeekBar) findViewById(R.id.seekspeed);
		// Bars hold hundredths: a speed of 1.25 becomes progress 125, and the int cast truncates,
		// so 0.999 becomes 99.
		mSeekSpeed.setProgress((int) (speed_original * 100));
		mSeekSpeed.setOnSeekBarChangeListener(this);

		mSeekPitch = (SeekBar) findViewById(R.id.seekpitch);
		mSeekPitch.setProgress((int) (pitch_original * 100));
		mSeekPitch.setOnSeekBarChangeListener(this);

		TextView tv_sampletxt = (TextView) findViewById(R.id.idphrasetxt);

		// aggiorno il dialog
		String testo = getString(R.string.wakeUp);
		// A phrase needs at least two characters to be used; null, empty or one-character text
		// falls back to the wake-up string.
		if ((phrasetxt_original != null)
				&& (phrasetxt_original.length() > 1)) {
			tv_sampletxt.setText("\"" + phrasetxt_original + "\"");
			ttstext = phrasetxt_original;
		} else {
			tv_sampletxt.setText("\"" + testo + "\"");
			ttstext = testo;
		}

		mResetBtn = (Button) findViewById(R.id.reset_button);
		mResetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both bars go back to 100, which onProgressChanged turns into 1.0 for speed and
				// pitch.
				mSeekSpeed.setProgress(100);
				mSeekPitch.setProgress(100);
			}
		});

		mSaveBtn = (Button) findViewById(R.id.save);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Same keys as the incoming extras, so the caller reads them back the way it
				// passed them.
				intent.putExtra("pitch", pitch);
				intent.putExtra("speed", speed);
				intent.putExtra("volume", volume);
				
				// Set result and finish this Activity
				setResult(RESULT_OK, intent);
				
				finish();
				
			}
		});

		mRevertBtn = (Button) findViewById(R.id.revert);
		mRevertBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No result is set, so the caller gets the default cancelled result and keeps its
				// old values.
				finish();

			}
		});

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// One listener serves both bars; progress 80 gives 0.8. Values change only in memory until
		// save.
		if (seekBar.equals(mSeekSpeed)) {
			speed = (float) progress / 100;

		} else if (seekBar.equals(mSeekPitch)) {
			pitch = (float) progress / 100;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStop() {
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}

		// Undoes the level speak() forced onto the music stream.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicVol,
				0);

		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// onStop shut the engine down; a new one lets the speak button work again.
		mTts = new TextToSpeech(this, this);
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		mAdView.destroy();
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {

		int result = TextToSpeech.LANG_AVAILABLE;
		if (status == TextToSpeech.SUCCESS) {

			// The device language picks the voice; any language not listed here falls back to
			// English. Spanish is requested through a locale built from a language string.
			if (Locale.getDefault().getLanguage().equals("en")) {
				result = mTts.setLanguage(Locale.ENGLISH);
			} else if (Locale.getDefault().getLanguage().equals("it")) {
				result = mTts.setLanguage(Locale.ITALIAN);
			} else if (Locale.getDefault().getLanguage().equals("fr")) {
				result = mTts.setLanguage(Locale.FRANCE);
			} else if (Locale.getDefault().getLanguage().equals("de")) {
				result = mTts.setLanguage(Locale.GERMAN);
			} else if (Locale.getDefault().getLanguage().equals("es")) {
				result = mTts.setLanguage(new Locale("spa"));
			} else if (Locale.getDefault().getLanguage().equals("us")) {
				result = mTts.setLanguage(Locale.US);
			} else {
				result = mTts.setLanguage(Locale.ENGLISH);
			}

			// Only missing data or an unsupported language counts as failure; any other result
			// marks speech usable and enables the speak button.
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Toast
						.makeText(this, "Sintesi vocale non disponibile. :-(",
								Toast.LENGTH_SHORT).show();
			} else {
				TTS = true;
				mSpeakButton.setEnabled(true);
			}

		} else {
			// Initialization failed.
			Toast.makeText(this, "Sintesi vocale non disponibile. :-(",
					Toast.LENGTH_SHORT).show();

		}

	}

	private void speak() {

		// Rate and pitch are applied just before each utterance, so the latest bar positions are
		// heard.
		mTts.setSpeechRate(speed);
		mTts.setPitch(pitch);

		// setto il volume
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The whole music stream is set to the stored volume for the test; onStop restores the
		// earlier level.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		
		HashMap<String, String> myHashAlarm = new HashMap<>();
		mTts.setOnUtteranceCompletedListener(this);
		// The utterance ID is what makes the engine report completion to onUtteranceCompleted.
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
				String.valueOf(AudioManager.STREAM_MUSIC));
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "IDOrario");
		// QUEUE_FLUSH drops any phrase still playing, so repeated taps restart it instead of
		// queueing.
		mTts.speak(ttstext, TextToSpeech.QUEUE_FLUSH, myHashAlarm);

	}

	@Override
	public void onPause() {
		mAdView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdView.resume();
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
	}

}
