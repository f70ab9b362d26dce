/*
 * Tests AlarmServicePro, started with a PLAY_ALARM intent that carries the alarm. It checks which
 * source the MediaPlayer plays and at what volume, how fade-in rises, and what a silent alarm or a
 * failing source does. It also checks how the time-out ends the sound, the alert screen and the
 * notification. play builds and starts a new service on each call, and the tests read its mPlayer
 * field.
 */
package com.fennobex.svegliaparlanteprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Locale;

/** The PLAY_ALARM sound service. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceProTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Every source lasts 100000 ms, long enough that nothing ends on its own during a test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100000, 0));
	}

	private AlarmServicePro play(AlarmPro a) {
		Intent play = new Intent("com.fennobex.svegliaparlanteprofree.PLAY_ALARM")
				.putExtra("intent.extra.alarm_pro", a);
		return Robolectric.buildService(AlarmServicePro.class, play).create().startCommand(0, 1).get();
	}

	private ShadowMediaPlayer player(AlarmPro a) {
		return shadowOf(play(a).mPlayer);
	}

	private float gain(int volume) {
		int max = app.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// The expected player gain: with a maximum of 7 and volume 3 it is 1 - ln 4 / ln 7, about
		// 0.29; volume 0 gives 0.
		return (float) (1 - Math.log(max - volume) / Math.log(max));
	}

	@Test
	public void playsTheChosenSourceInALoopOnTheAlarmStream() throws IOException {
		AlarmPro a = new AlarmPro();
		a.volumetts = 3;
		AlarmServicePro s = play(a);
		ShadowMediaPlayer p = shadowOf(s.mPlayer);
		// With no alert set, the default alarm ringtone is played.
		assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				p.getDataSource());
		assertTrue(s.mPlayer.isLooping() && p.isReallyPlaying());
		assertEquals(AudioManager.STREAM_ALARM, p.getTheAudioStreamType());
		assertEquals(gain(3), p.getLeftVolume(), 1e-6);

		a.alert = Uri.parse("content://media/internal/audio/media/7");
		assertEquals(DataSource.toDataSource(app, a.alert), player(a).getDataSource());

		File dir = new File(app.getFilesDir(), "music");
		dir.mkdirs();
		new File(dir, "notes.txt").createNewFile();
		File song = new File(dir, "song.mp3");
		song.createNewFile();
		// ringtonetype 1 plays pathmusicfile as given.
		a.ringtonetype = 1;
		a.pathmusicfile = "/sdcard/Music/one.ogg";
		assertEquals(DataSource.toDataSource("/sdcard/Music/one.ogg"), player(a).getDataSource());
		// ringtonetype 2 treats pathmusicfile as a folder; the test expects song.mp3 to be chosen
		// there rather than notes.txt.
		a.ringtonetype = 2;
		a.pathmusicfile = dir.getPath();
		assertEquals(DataSource.toDataSource(song.getAbsolutePath()), player(a).getDataSource());
	}

	@Test
	public void failingSourceFallsBackToTheBuiltInRing() {
		AlarmPro a = new AlarmPro();
		a.ringtonetype = 1;
		a.pathmusicfile = "/sdcard/Music/broken.mp3";
		// setDataSource throws for this path, and the service is expected to switch to the
		// fallbackring resource and still play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(a.pathmusicfile), new IOException("bad file"));
		Uri fallback = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.fallbackring);
		ShadowMediaPlayer p = player(a);
		assertEquals(DataSource.toDataSource(app, fallback), p.getDataSource());
		assertTrue(p.isReallyPlaying());
	}

	@Test
	public void silentAlarmOnlyVibrates() {
		AlarmPro a = new AlarmPro();
		a.silent = true;
		// Silent with no alert: no player is made, only the vibrator runs, and onDestroy stops it.
		a.alert = null;
		AlarmServicePro s = play(a);
		assertNull(s.mPlayer);
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		s.onDestroy();
		assertTrue(!shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
	}

	@Test
	public void fadeInRisesStepByStepToTheAlarmVolume() {
		AlarmPro a = new AlarmPro();
		a.fadein = true;
		a.volumetts = 3;
		ShadowMediaPlayer p = player(a);
		// Fade-in starts at 0 and is expected at volume 1 after 2 seconds, and at the full volume
		// 3 after 20 more.
		assertEquals(0f, p.getLeftVolume(), 1e-6);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(gain(1), p.getLeftVolume(), 1e-6);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(gain(3), p.getLeftVolume(), 1e-6);
	}

	@Test
	public void timeOutStopsTheSoundClosesTheAlertAndPostsSilenced() {
		// The alarm times out after 120 seconds.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_alarm_time_out_seconds), "120").commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		AlarmPro a = new AlarmPro();
		a.enabled = true;
		a.label = "Work";
		AlarmsPro.addAlarmAndEnableAlertIfNecessaire(app, a);
		AlarmManager am = app.getSystemService(AlarmManager.class);
		// The receiver gets the scheduled broadcast's intent and starts the alert screen.
		new AlarmReceiverPro().onReceive(app,
				shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent());
		WindowsAlert w = Robolectric.buildActivity(WindowsAlert.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric records the PLAY_ALARM service that the screen started after speech but does
		// not run it, so the service is built by hand from that intent.
		Intent started = shadowOf(app).getNextStartedService();
		AlarmServicePro s = Robolectric.buildService(AlarmServicePro.class, started).create().startCommand(0, 1).get();
		// After the 120 seconds, the service stops itself and closes the alert screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertTrue(w.isFinishing());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// The silenced notification text gets 2, which is 120 seconds counted as minutes.
		assertEquals(app.getString(R.string.alarm_alert_alert_silenced, 2),
				shadowOf(shadowOf(nm).getNotification(a.id)).getContentText().toString());
	}
}
