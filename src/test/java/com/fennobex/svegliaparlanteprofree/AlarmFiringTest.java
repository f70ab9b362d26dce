/*
 * Runs alarms end to end under Robolectric. Each test stores an alarm through AlarmsPro, pulls the
 * broadcast it scheduled out of the shadow AlarmManager, hands it to AlarmReceiverPro and opens
 * the alert activity that the receiver started. The shadow TextToSpeech is made ready by hand. The
 * tests then check what is spoken, which sound service starts or stops, what gets scheduled next
 * and which notification remains. The fields hold the application and its alarm and notification
 * services, shared by every helper.
 */
package com.fennobex.svegliaparlanteprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** An alarm made through AlarmsPro comes due: receiver, alert screen, snooze, dismiss. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFiringTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Records each scheduled PendingIntent, so tests can read or remove the next one.
	 */
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private final NotificationManager nm = app.getSystemService(NotificationManager.class);

	@Before
	public void setUp() {
		// Marks the default locale as available to the shadow engine, so language checks on it
		// succeed.
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
	}

	/** Stores an enabled alarm for this minute (so next due tomorrow), as the editor does. */
	private AlarmPro newAlarm(String label, String text, int days) {
		AlarmPro a = new AlarmPro();
		a.enabled = true;
		a.label = label;
		a.text = text;
		a.daysOfWeek = new AlarmPro.DaysOfWeek(days);
		// The tests read a.id after this call, for notifications, rows and parcelled alarms.
		AlarmsPro.addAlarmAndEnableAlertIfNecessaire(app, a);
		return a;
	}

	/** The AlarmManager takes out the next scheduled broadcast and delivers it. */
	private Intent fire() {
		// getNextScheduledAlarm removes the entry, while peekNextScheduledAlarm only reads it;
		// after firing, peek shows what the receiver scheduled next.
		ShadowAlarmManager.ScheduledAlarm due = alarms.getNextScheduledAlarm();
		// The PendingIntent's saved intent goes straight to the receiver, without a real
		// broadcast.
		new AlarmReceiverPro().onReceive(app, shadowOf(due.operation).getSavedIntent());
		return shadowOf(app).getNextStartedActivity();
	}

	private ActivityController<WindowsAlert> screen(Intent intent) {
		return Robolectric.buildActivity(WindowsAlert.class, intent).setup();
	}

	private void initTts() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow never calls back by itself; idling the main looper then runs whatever the
		// init posted.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Today at the alarm's hour and minute, plus one day. */
	private long tomorrow(AlarmPro a) {
		// For an alarm at 7:05 this gives 7:05:00.000 of the next day, the time a daily alarm set
		// for the current minute is expected to be rescheduled to.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, a.hour);
		c.set(Calendar.MINUTE, a.minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, 1);
		return c.getTimeInMillis();
	}

	private void assertStopsTheSound() {
		Intent stopped;
		// Stopped services are drained in order until the PLAY_ALARM one; if there is none, the
		// loop reaches null and the test fails with an exception.
		do {
			stopped = shadowOf(app).getNextStoppedService();
		} while (!"com.fennobex.svegliaparlanteprofree.PLAY_ALARM".equals(stopped.getAction()));
	}

	@Test
	public void dueAlarmOpensAlertPostsNotificationAndReschedules() {
		// Days 0 is a one-shot alarm: once fired it is disabled and nothing is left scheduled.
		AlarmPro once = newAlarm("Once", "", 0);
		Intent alert = fire();
		assertEquals(WindowsAlert.class.getName(), alert.getComponent().getClassName());
		alert.setExtrasClassLoader(AlarmPro.class.getClassLoader());
		assertEquals(once.id, ((AlarmPro) alert.getParcelableExtra("intent.extra.alarm_pro")).id);
		assertNotNull(shadowOf(nm).getNotification(once.id));
		assertFalse(AlarmsPro.getAlarm(app.getContentResolver(), once.id).enabled);
		assertNull(alarms.peekNextScheduledAlarm());

		// Days 127 sets all seven day bits, so the alarm repeats daily.
		AlarmPro daily = newAlarm("Daily", "", 127);
		// With the keyguard locked, the receiver picks the full-screen alert instead.
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		assertEquals(WindowsAlertFS.class.getName(), fire().getComponent().getClassName());
		assertEquals(tomorrow(daily), alarms.peekNextScheduledAlarm().triggerAtTime);
		assertTrue(AlarmsPro.getAlarm(app.getContentResolver(), daily.id).enabled);
	}

	@Test
	public void alertListsLabelSpeaksAlarmsInTurnThenStartsTheSound() {
		AlarmPro first = newAlarm("Work", "Get up", 0);
		// Saytime 2 wraps the text in the spoken time, before and after.
		first.saytime = 2;
		AlarmsPro.updateAlarmAndEnableAlertIfNecessaire(app, first);
		ActivityController<WindowsAlert> c = screen(fire());
		ListView list = c.get().findViewById(R.id.alertTitleList);
		TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title);
		assertEquals("Work", title.getText().toString());

		AlarmPro second = newAlarm("Gym", "Run", 0);
		// repeattts 2 speaks the second alarm's text twice.
		second.repeattts = 2;
		AlarmsPro.updateAlarmAndEnableAlertIfNecessaire(app, second);
		// The second alarm reaches the open screen as a new intent and joins the title list.
		c.newIntent(fire());
		assertEquals(2, list.getAdapter().getCount());

		initTts();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The time differs from run to run, so it is taken from the first utterance, up to the
		// first ". ".
		String time = shadowOf(tts).getSpokenTextList().get(0).split("\\. ")[0];
		assertEquals(Arrays.asList(time + ". Get up. " + time, "Run. ", "Run. "),
				shadowOf(tts).getSpokenTextList());
		// Only after all speech does the sound service start, and it starts for the alarm that
		// came last.
		Intent sound = shadowOf(app).getNextStartedService();
		assertEquals("com.fennobex.svegliaparlanteprofree.PLAY_ALARM", sound.getAction());
		sound.setExtrasClassLoader(AlarmPro.class.getClassLoader());
		assertEquals(second.id, ((AlarmPro) sound.getParcelableExtra("intent.extra.alarm_pro")).id);
	}

	@Test
	public void laterAlarmsRecordingRepeatsItsTextAndStopsOnDismiss() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports 1000 ms, so the recording ends after one second of looper
		// time.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
		newAlarm("Work", "Get up", 0);
		ActivityController<WindowsAlert> c = screen(fire());
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		AlarmPro gym = newAlarm("Gym", "Run", 0);
		gym.audiomsg = true;
		gym.audiofilename = "run.3gp";
		gym.repeattts = 3;
		AlarmsPro.updateAlarmAndEnableAlertIfNecessaire(app, gym);
		c.newIntent(fire()); // arrives while the first alarm is spoken
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the recording ends
		assertEquals(2, players.size());
		List<String> said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		// Entry 0 belongs to the first alarm; the recording alarm's text follows as entries 1 and
		// 2.
		assertEquals(Arrays.asList("Run. ", "Run. "), said.subList(1, 3));
		assertTrue(players.get(1).isPlaying());

		c.get().findViewById(R.id.dismiss).performClick();
		c.destroy();
		// Dismissing and destroying the screen must leave the second player released, in the END
		// state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}

	@Test
	public void sayTimePlacesTheSpokenTime() {
		// Saytime 0 speaks the text then the time, 1 the text alone, and 4 the time then the text;
		// each pattern is matched against the first utterance.
		int[] sayTimes = {0, 1, 4};
		String[] patterns = {"Hello\\. It's .+!", "Hello\\. ", "It's .+!\\. Hello"};
		for (int i = 0; i < sayTimes.length; i++) {
			AlarmPro a = new AlarmPro();
			a.text = "Hello";
			a.saytime = sayTimes[i];
			AlarmsPro.addAlarmAndEnableAlertIfNecessaire(app, a);
			// The alert intent is built directly, so no receiver or schedule is involved.
			screen(new Intent(app, WindowsAlert.class).putExtra("intent.extra.alarm_pro", a));
			initTts();
			// Each pass creates a screen and so a new engine; the last instance belongs to the
			// current pass.
			String said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().get(0);
			assertTrue(said, said.matches(patterns[i]));
		}
	}

	@Test
	public void screenOffWhileLockedHandsOverToTheFullScreenAlert() {
		AlarmPro a = newAlarm("Work", "", 0);
		WindowsAlert w = screen(fire()).get();
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		// Idling the looper delivers the broadcast to the screen's receiver, which sees the
		// keyguard locked.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent fs = shadowOf(w).getNextStartedActivity();
		assertEquals(WindowsAlertFS.class.getName(), fs.getComponent().getClassName());
		assertTrue(fs.getBooleanExtra(WindowsAlertFS.SCREEN_OFF, false));
		assertEquals(a.id, ((AlarmPro) fs.getParcelableExtra("intent.extra.alarm_pro")).id);
		assertTrue(w.isFinishing());
	}

	@Test
	public void snoozeByButtonAndVolumeKeyReschedulesAndCloses() {
		// Snooze is 5 minutes; volume_button_setting "1" makes a volume key snooze, as the second
		// half checks.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("snooze_duration", "5").putString("volume_button_setting", "1").commit();
		AlarmPro a = newAlarm("Nap", "", 0);
		WindowsAlert w = screen(fire()).get();
		// Taken before the click, so a trigger 5 minutes after the snooze lies between this value
		// and now plus 5 minutes.
		long before = System.currentTimeMillis() + 5 * 60 * 1000L;
		w.findViewById(R.id.snooze).performClick();
		assertSnoozed(before, a);
		assertTrue(w.isFinishing());

		WindowsAlert w2 = screen(fire()).get();
		before = System.currentTimeMillis() + 5 * 60 * 1000L;
		w2.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertSnoozed(before, a);
		assertTrue(w2.isFinishing());
	}

	private void assertSnoozed(long earliest, AlarmPro a) {
		long at = alarms.peekNextScheduledAlarm().triggerAtTime;
		assertTrue(at >= earliest && at <= System.currentTimeMillis() + 5 * 60 * 1000L);
		Notification n = shadowOf(nm).getNotification(a.id);
		// The snooze notification's title is the snooze label filled in with the alarm label.
		assertEquals(app.getString(R.string.alarm_notify_snooze_label, a.label),
				shadowOf(n).getContentTitle().toString());
	}

	@Test
	public void dismissCancelsNotificationAndStopsTheSound() {
		AlarmPro a = newAlarm("Work", "", 0);
		WindowsAlert w = screen(fire()).get();
		w.findViewById(R.id.dismiss).performClick();
		assertNull(shadowOf(nm).getNotification(a.id));
		assertStopsTheSound();
		assertTrue(w.isFinishing());
	}

	@Test
	public void snoozeOfADeletedAlarmDismisses() {
		AlarmPro a = newAlarm("Gone", "", 0);
		Intent alert = fire();
		// The row is deleted after the alert intent exists but before the screen opens, so snooze
		// finds no alarm and acts as dismiss.
		AlarmsPro.deleteAlarm(app, a.id);
		WindowsAlert w = screen(alert).get();
		w.findViewById(R.id.snooze).performClick();
		assertNull(alarms.peekNextScheduledAlarm());
		assertNull(shadowOf(nm).getNotification(a.id));
		assertTrue(w.isFinishing());
	}

	@Test
	public void tappingSnoozeNotificationCancelsItAndKeepsTheNextDay() {
		AlarmPro daily = newAlarm("Daily", "", 127);
		screen(fire()).get().findViewById(R.id.snooze).performClick();
		Notification n = shadowOf(nm).getNotification(daily.id);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Tapping the snooze notification sends cancel_pro_snooze to the receiver.
		assertEquals("cancel_pro_snooze", tap.getAction());
		new AlarmReceiverPro().onReceive(app, tap);
		// The snooze is gone and only the daily alarm's next-day trigger remains.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(tomorrow(daily), alarms.peekNextScheduledAlarm().triggerAtTime);
	}
}
