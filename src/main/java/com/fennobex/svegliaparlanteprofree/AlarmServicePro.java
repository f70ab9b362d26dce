/*
 * Plays one alarm at a time. Each start command stops any sound and vibration already running and
 * clears pending timers, then starts the new alarm's sound, optional vibration and a time-out
 * timer. The sound source comes from ringtonetype or the alert Uri, with a bundled ring as
 * fallback, and loops on the alarm stream. With fade-in it rises one level every two seconds up to
 * volumetts. The main-thread Handler carries both the fade steps and the time-out, so stop()
 * clearing it ends both, and onDestroy calls stop() on either stopService or the time-out's
 * stopSelf.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The alarm sound (action PLAY_ALARM, extra "intent.extra.alarm_pro"): plays the alarm's sound in a
 * loop on the alarm stream until stopService, or until the time-out chosen in Settings, after
 * which it stops and sends "alarm_pro_killed".
 */
public class AlarmServicePro extends Service {

	private static final String DEFAULT_TIME_OUT_SECONDS = "600";
	/**
	 * Waits 500 ms, vibrates 500 ms, and repeats from index 0 until cancel.
	 */
	private static final long[] VIBRATE_PATTERN = new long[] { 500, 500 };
	private static final long FADE_IN_STEP_MS = 2000;

	MediaPlayer mPlayer;
	private Vibrator mVibrator;
	private final Handler mHandler = new Handler();
	private AlarmPro mAlarm;
	private int mMaxVol;
	private int mFadeLevel;

	/**
	 * Example: with volumetts 11, level 1 comes after 2 s and level 11 after 22 s. The steps stop
	 * early once mPlayer is null.
	 */
	private final Runnable mFadeIn = new Runnable() {
		public void run() {
			if (mPlayer != null && mFadeLevel < mAlarm.volumetts) {
				setVolume(++mFadeLevel);
				mHandler.postDelayed(this, FADE_IN_STEP_MS);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no intent or no alarm there is nothing to play, so the service ends at once.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// The extras class loader must know AlarmPro, or getParcelableExtra cannot rebuild it.
		intent.setExtrasClassLoader(AlarmPro.class.getClassLoader());
		AlarmPro alarm = intent.getParcelableExtra("intent.extra.alarm_pro");
		if (alarm == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Stopping before mAlarm changes lets a second alarm replace the first. It also removes
		// the earlier time-out, which would otherwise end the new alarm early.
		stop();
		mAlarm = alarm;
		play();
		if (alarm.vibrate) {
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			mVibrator.vibrate(VIBRATE_PATTERN, 0);
		}

		// The time-out, in seconds, comes from Settings.
		final int timeout = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
				.getString(getString(R.string.pref_alarm_time_out_seconds), DEFAULT_TIME_OUT_SECONDS));
		// The setting is in seconds. The default 600 fires after 600000 ms, and the 1000L keeps
		// that product in long arithmetic. The extra is whole minutes, so 600 gives 10 and 90
		// gives 1.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				Intent killed = new Intent("alarm_pro_killed");
				killed.setPackage(getPackageName());
				killed.putExtra("intent.extra.alarm_pro", mAlarm);
				killed.putExtra("alarm_killed_timeout", timeout / 60);
				sendBroadcast(killed);
				stopSelf();
			}
		}, timeout * 1000L);
		return START_NOT_STICKY;
	}

	/** Plays the source chosen by ringtonetype; when it fails, R.raw.fallbackring. */
	private void play() {
		Uri uri = null;
		String path = null;
		// ringtonetype 1 plays one file and 2 a random file of a folder. Any other value uses
		// alert, or the default ringtone when alert is null and the alarm isn't silent.
		if (mAlarm.ringtonetype == 1) {
			path = mAlarm.pathmusicfile;
		} else if (mAlarm.ringtonetype == 2) {
			path = randomAudioFile(mAlarm.pathmusicfile);
		} else if (mAlarm.alert != null) {
			uri = mAlarm.alert;
		} else if (!mAlarm.silent) {
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		} else {
			// A silent alarm with no Uri plays nothing and leaves mPlayer null; vibration and the
			// time-out still run.
			return;
		}

		mPlayer = new MediaPlayer();
		try {
			if (uri != null) {
				mPlayer.setDataSource(this, uri);
			} else {
				mPlayer.setDataSource(path);
			}
			startPlayer();
		} catch (Exception ex) {
			// Any exception while setting the source, preparing or starting leads to the bundled
			// fallback ring.
			Log.e("AlarmServicePro: " + ex + ", playing the fallback ring");
			try {
				// reset returns the player to its idle state, so a new data source can be set on
				// it.
				mPlayer.reset();
				mPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName()
						+ "/" + R.raw.fallbackring));
				startPlayer();
			} catch (Exception exx) {
				Log.e("AlarmServicePro: fallback ring failed: " + exx);
				// When even the fallback fails, the player is released and cleared, so stop() and
				// mFadeIn skip it.
				mPlayer.release();
				mPlayer = null;
			}
		}
	}

	private void startPlayer() throws java.io.IOException {
		// Stream type and looping are set before prepare.
		mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mPlayer.setLooping(true);
		// The maximum volume is read before setVolume, which needs it to compute the gain.
		mMaxVol = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
				.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		mFadeLevel = 0;
		// With fade-in the sound starts at level 0; otherwise it starts straight at volumetts.
		setVolume(mAlarm.fadein ? 0 : mAlarm.volumetts);
		mPlayer.prepare();
		mPlayer.start();
		if (mAlarm.fadein) {
			mHandler.postDelayed(mFadeIn, FADE_IN_STEP_MS);
		}
	}

	/** The gain curve that VolumePrefPro previews with; the top of the bar is full gain. */
	private void setVolume(int volume) {
		float gain = VolumePrefPro.gain(volume, mMaxVol);
		mPlayer.setVolume(gain, gain);
	}

	/** A random audio file of the folder, or null when it has none. */
	private static String randomAudioFile(String folder) {
		// listFiles gives null for a missing folder or a non-directory, and the method then
		// returns null.
		File[] files = folder == null ? null : new File(folder).listFiles();
		List<String> audio = new ArrayList<String>();
		if (files != null) {
			for (File f : files) {
				// The name is lower-cased first, so SONG.MP3 matches as well as song.mp3.
				if (f.isFile() && f.getName().toLowerCase()
						.matches(".*\\.(mp3|ogg|wav|m4a|aac|flac|amr|3gp|mid|midi|wma|opus)")) {
					audio.add(f.getAbsolutePath());
				}
			}
		}
		return audio.isEmpty() ? null : audio.get(new Random().nextInt(audio.size()));
	}

	private void stop() {
		// Removes the fade steps and the pending time-out together.
		mHandler.removeCallbacksAndMessages(null);
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
}
