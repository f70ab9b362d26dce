/*
 * Dialog-sized screen for picking an alarm volume by ear: it loops the chosen ringtone on the
 * alarm stream while the user moves a single bar. The first touch prepares and starts the player,
 * and every bar change feeds the value through gain() into the player's own volume. Save returns
 * the bar value as the result and revert closes; both release the player first. The player field
 * is set to null whenever it is released, and later uses check for that.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

public class VolumePrefPro extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	private AudioManager am;
	private int amStreamMusicVol = 10;
	int volume_original;
	private int MY_DATA_CHECK_CODE = 0;
	private SeekBar mSeekVolume;
	private Button mResetBtn;
	private Button mSaveBtn;
	private Button mRevertBtn;
	private Button mTestBtn;
	private int volume;
	int maxVol = 15;
	private MediaPlayer mMediaPlayer;
	Uri uriRingtone;
	AudioManager audioManager;
	// first is only to enable first usage of onStartTracking
	boolean first = true;


	/**
	 * The raw resource lies inside the package file, so its descriptor is passed with start offset
	 * and length; the descriptor is closed once the player has taken the source.
	 */
	private void setDataSourceFromResource(Resources resources,
			MediaPlayer player, int res) throws java.io.IOException {
		AssetFileDescriptor afd = resources.openRawResourceFd(res);

		if (afd != null) {
			player
					.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle item = getIntent().getExtras();

		// Must come before setContentView, which follows a few lines down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		uriRingtone = (Uri) item.get("uri");
		volume_original = item.getInt("volume");
		volume = volume_original;

		setContentView(R.layout.volumepref);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());

		// Width is 92% of the screen: on a 1080-pixel display that is 993 pixels after truncation.
		lp.width = (int) (screenWidth * 0.92f);
		getWindow().setAttributes(lp);

		mSeekVolume = (SeekBar) findViewById(R.id.seekvolume);
		// Set before the bar's max, which is changed to the alarm stream's maximum further down.
		mSeekVolume.setProgress(volume_original);
		mSeekVolume.setOnSeekBarChangeListener(this);

		TextView tv_sampletxt = (TextView) findViewById(R.id.idphrasetxt);

		mMediaPlayer = new MediaPlayer();
		// On a playback error the player is released and dropped, so later calls skip it instead
		// of touching a released object.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mp.stop();
				mp.release();
				mMediaPlayer = null;
				return true;
			}
		});
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		// Looping keeps the tone going until a stop, so onStop has to halt it.
		mMediaPlayer.setLooping(true);

		try {

			// With no ringtone passed, the system default alarm tone is used.
			if (uriRingtone == null) {
				mMediaPlayer.setDataSource(this, RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM));
			} else {
				mMediaPlayer.setDataSource(this, uriRingtone);
			}

			
		} catch (java.io.IOException ex) {

			ex.printStackTrace();
			
			try{
				// reset puts the player back to idle so a new data source can be set; if the
				// fallback fails too, nothing further is tried.
				mMediaPlayer.reset();
				setDataSourceFromResource(getResources(), mMediaPlayer,R.raw.fallbackring);
			} catch (Exception exx){
				
			}

		}

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mSeekVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));

		mResetBtn = (Button) findViewById(R.id.reset_button);
		mResetBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				first = true;
				
				// The stopped player is prepared again by the next touch. One not yet started
				// is left as it is: stopping it would be an error that releases it.
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				// maxVol keeps its initial 15 in this class, so this asks for 12; on a bar whose
				// max is 7 the bar clamps it to 7, which gain() maps to 1.
				mSeekVolume.setProgress(maxVol-3);
			}
		});

		mSaveBtn = (Button) findViewById(R.id.save);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}

				Intent intent = new Intent();
				// Only the chosen bar value goes back; the ringtone is not returned.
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

				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}

				finish();

			}
		});

	}

	/**
	 * Log curve from the bar value to the player gain, also used by AlarmServicePro. With maxvol 7
	 * and volume 3: 1 − ln4/ln7 ≈ 0.29. Volume 0 gives 0, and maxvol - 1 and above give 1.
	 */
	static float gain(int volume, int maxvol) {
		return volume >= maxvol ? 1f : (float) (1 - (Math.log(maxvol - volume) / Math.log(maxvol)));
	}

	/**
	 * Prepares synchronously and starts the looping tone at the current bar's gain. An IOException
	 * reaches the caller, which keeps first set so the next touch tries again.
	 */
	void startAlarm() throws IOException {
		if (mMediaPlayer != null) {
			// The stream type has to be set before prepare to take effect.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			int maxvol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			
			float mpvolume = gain(volume, maxvol);
		
			mMediaPlayer.setVolume(mpvolume, mpvolume);

			mMediaPlayer.prepare();
			mMediaPlayer.start();
		}
	}



	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		if (seekBar.equals(mSeekVolume)) {
			// The new value is heard at once: with maxvol 7, moving to 3 sets the player to about
			// 0.29.
			volume = progress;
			if (mMediaPlayer != null) {
				
				int maxvol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				
				float mpvolume = gain(volume, maxvol);
				
				Log.e("VOLUMEPREF mpvolume: " + mpvolume);
				
				mMediaPlayer.setVolume(mpvolume, mpvolume);
			}

		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		// first lets only one touch start playback; later touches just move the bar. It is cleared
		// only when startAlarm succeeds.
		if (first) {
			try {
				startAlarm();
				first = false;
			} catch (IOException e) {

				e.printStackTrace();

			}
		}

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStop() {
		// Stop the player so the looping sound does not outlive the screen. The next touch
		// after a return plays it again; onDestroy releases it.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			first = true;
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {

		// release also stops any playback, so no separate stop is needed here.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}



	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {
		

		super.onResume();
	}

}
