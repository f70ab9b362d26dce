/*
 * Robolectric tests cover the option screens that SetAlarmPro starts for a result and the values
 * SetAlarmPro stores from their answers. open builds SetAlarmPro for stored alarm 1, sets its
 * label to Gym and clicks a preference. It checks which screen class was started, builds that
 * screen, and keeps setAlarm, request and controller in fields. back hands the finished screen's
 * result to SetAlarmPro and reads the stored alarm, so it only works after open in the same test.
 * leaveAndReturn reuses the saved controller to take the screen through a trip to another app. The
 * tests cover the spoken phrase, voice speed and pitch, volume, a fixed date and the three kinds
 * of sound source.
 */
package com.fennobex.svegliaparlanteprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.fennobex.svegliaparlanteprofree.backup.DirectoryPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Calendar;

/** Each option screen opened by SetAlarmPro's preference click, its result saved by SetAlarmPro. */
@RunWith(RobolectricTestRunner.class)
public class OptionScreensTest {

	/**
	 * The application context, used to build intents, read strings, reach system services and
	 * query stored alarms.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * open sets these three fields and back and leaveAndReturn read them; a second open in the
	 * same test replaces all three.
	 */
	private SetAlarmPro setAlarm;
	private IntentForResult request;
	private ActivityController<?> controller;

	/** Opens stored alarm 1 in SetAlarmPro and clicks the preference; returns the sub-screen. */
	private <T extends Activity> T open(String key, Class<T> screen) {
		setAlarm = Robolectric.buildActivity(SetAlarmPro.class,
				new Intent(app, SetAlarmPro.class).putExtra("alarm_id", 1)).setup().get();
		((EditTextPreference) setAlarm.findPreference("label")).setText("Gym");
		// The label Gym set just above is what the TTS test later finds joined to its phrase.
		setAlarm.onPreferenceTreeClick(setAlarm.getPreferenceScreen(), setAlarm.findPreference(key));
		request = shadowOf(setAlarm).getNextStartedActivityForResult();
		// The click must have started exactly the expected screen class, or the test fails here.
		assertEquals(screen.getName(), request.intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(screen, request.intent).setup();
		// The controller is kept so leaveAndReturn can drive this screen's lifecycle.
		controller = c;
		return c.get();
	}

	/** The user leaves the sub-screen for another app and comes back. */
	private void leaveAndReturn() {
		// Pause, stop, restart and resume are the lifecycle steps of leaving for another app and
		// coming back.
		controller.pause().stop().restart().resume();
	}

	/** Hands the sub-screen's result to SetAlarmPro and reads the stored alarm back. */
	private AlarmPro back(Activity sub) {
		// The sub-screen must already be finishing from save, back or revert, or its result would
		// not be final.
		assertTrue(sub.isFinishing());
		shadowOf(setAlarm).receiveResult(request.intent, shadowOf(sub).getResultCode(),
				shadowOf(sub).getResultIntent());
		// Idling runs work SetAlarmPro posts while storing, before the alarm is read back.
		shadowOf(Looper.getMainLooper()).idle();
		return stored();
	}

	private AlarmPro stored() {
		return AlarmsPro.getAlarm(app.getContentResolver(), 1);
	}

	private void select(Activity a, int spinnerId, int pos) {
		((Spinner) a.findViewById(spinnerId)).setSelection(pos);
		// Spinner selection callbacks are posted, so idling runs them before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ttsScreenReturnsPhraseTimeRepeatAndFadeIn() {
		TTSPreferencePro tts = open("tts_preference", TTSPreferencePro.class);
		((EditText) tts.findViewById(R.id.idtext)).setText("Wake up");
		// labelbtn adds the alarm label to the phrase, giving "Wake up Gym".
		tts.findViewById(R.id.labelbtn).performClick();
		// This choice comes back as saytime 4.
		tts.findViewById(R.id.time_before_the_phrase).performClick();
		select(tts, R.id.spinner_loop, 4);
		CheckBox fade = tts.findViewById(R.id.tts_frase_fadein);
		// At spinner position 4 the fade-in box can be ticked.
		assertTrue(fade.isEnabled());
		fade.performClick();
		// Position 2 comes back below as repeattts 3 with the fade-in cleared.
		select(tts, R.id.spinner_loop, 2); // a counted repeat clears the fade-in
		assertFalse(fade.isChecked());
		tts.findViewById(R.id.save).performClick();

		AlarmPro a = back(tts);
		// The typed phrase and the label are joined by one space.
		assertEquals("Wake up Gym", a.text);
		assertEquals(4, a.saytime);
		assertEquals(3, a.repeattts);
		assertFalse(a.ttsfadein);
	}

	@Test
	public void ttsBackSavesEndlessFadeInAndRevertSavesNothing() {
		TTSPreferencePro tts = open("tts_preference", TTSPreferencePro.class);
		select(tts, R.id.spinner_loop, 4);
		tts.findViewById(R.id.tts_frase_fadein).performClick();
		// Back press also returns the screen's values, unlike revert.
		tts.onBackPressed();
		AlarmPro a = back(tts);
		// Position 4 is stored as repeattts 0 with the fade-in kept.
		assertEquals(0, a.repeattts);
		assertTrue(a.ttsfadein);

		// A new SetAlarmPro and TTS screen replace the fields for the revert case.
		tts = open("tts_preference", TTSPreferencePro.class);
		tts.findViewById(R.id.no_time).performClick();
		// Revert finishes with RESULT_CANCELED, and the no_time choice is not stored.
		tts.findViewById(R.id.revert).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tts).getResultCode());
		assertEquals(0, back(tts).saytime);
	}

	@Test
	public void vocalScreenSpeaksAndReturnsSpeedAndPitch() {
		AlarmPro pre = stored();
		pre.text = "A"; // one character: the sample is the built-in wake-up text
		// The one-character text is stored before opening, so the screen reads it at start.
		AlarmsPro.updateAlarmAndEnableAlertIfNecessaire(app, pre);
		VocalParameterPrefPro vocal = open("vocal_preference", VocalParameterPrefPro.class);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow engine never reports readiness by itself; calling the listener with SUCCESS
		// lets the screen speak.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		((SeekBar) vocal.findViewById(R.id.seekspeed)).setProgress(150);
		((SeekBar) vocal.findViewById(R.id.seekpitch)).setProgress(80);
		// Progress 150 and 80 come back below as speed 1.5 and pitch 0.8, that is progress divided
		// by 100.
		vocal.findViewById(R.id.speak_button).performClick();
		assertEquals(app.getString(R.string.wakeUp), shadowOf(tts).getLastSpokenText());
		leaveAndReturn(); // the engine shut down on leaving is replaced
		TextToSpeech again = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The engine created on return must be live, or the second speak would fail.
		assertFalse(shadowOf(again).isShutdown());
		vocal.findViewById(R.id.speak_button).performClick();
		assertEquals(app.getString(R.string.wakeUp), shadowOf(again).getLastSpokenText());
		vocal.findViewById(R.id.save).performClick();

		AlarmPro a = back(vocal);
		assertEquals(1.5f, a.speed, 0.001f);
		assertEquals(0.8f, a.pitch, 0.001f);
	}

	@Test
	public void vocalResetReturnsNormalSpeedAndPitch() {
		VocalParameterPrefPro vocal = open("vocal_preference", VocalParameterPrefPro.class);
		((SeekBar) vocal.findViewById(R.id.seekspeed)).setProgress(40);
		((SeekBar) vocal.findViewById(R.id.seekpitch)).setProgress(170);
		// Reset brings both bars back so that speed and pitch are stored as 1.0, whatever they
		// were set to before.
		vocal.findViewById(R.id.reset_button).performClick();
		vocal.findViewById(R.id.save).performClick();
		AlarmPro a = back(vocal);
		assertEquals(1f, a.speed, 0.001f);
		assertEquals(1f, a.pitch, 0.001f);
	}

	@Test
	public void volumeScreenPlaysOnTouchReturnsBarValueAndResetGivesTwelve() {
		// A maximum stream volume of 15 makes 15 the top of the bar.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamMaxVolume(15);
		// The default alarm ringtone URI is given media info so the player the volume screen
		// creates can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> {
			player[0] = p;
			// EMULATE makes the shadow player react to calls in a wrong state as a real player
			// does, rather than ignoring them.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		VolumePrefPro volume = open("volume_preference", VolumePrefPro.class);
		SeekBar bar = volume.findViewById(R.id.seekvolume);
		// Leaving and coming back before any touch must not stop the first touch from playing.
		leaveAndReturn(); // before any touch
		// Starting a touch on the bar plays the sample.
		volume.onStartTrackingTouch(bar);
		assertTrue(player[0].isPlaying());
		bar.setProgress(15); // the top of the bar is full gain
		// A bar value of 15 out of a maximum of 15 gives a left-channel gain of exactly 1.0.
		assertEquals(1f, shadowOf(player[0]).getLeftVolume(), 0f);
		bar.setProgress(5);
		volume.findViewById(R.id.save).performClick();
		// The stored volumetts is the bar value 5, not the player gain.
		assertEquals(5, back(volume).volumetts);

		volume = open("volume_preference", VolumePrefPro.class);
		bar = volume.findViewById(R.id.seekvolume);
		volume.findViewById(R.id.reset_button).performClick(); // before any touch
		volume.onStartTrackingTouch(bar);
		assertTrue(player[0].isPlaying());
		// Reset while the sample plays stops it.
		volume.findViewById(R.id.reset_button).performClick();
		assertFalse(player[0].isPlaying());
		volume.onStartTrackingTouch(bar); // a touch after reset plays again
		assertTrue(player[0].isPlaying());
		leaveAndReturn();
		// Leaving and returning also stops the sample.
		assertFalse(player[0].isPlaying());
		volume.onStartTrackingTouch(bar); // and so does one after a return
		assertTrue(player[0].isPlaying());
		volume.findViewById(R.id.save).performClick();
		// Reset puts the bar at 12, and that is the stored volume.
		assertEquals(12, back(volume).volumetts);
	}

	@Test
	public void dateScreenReturnsPickedDateAndSetAlarmShowsIt() {
		// Alarm 1 starts switched off, so being enabled later comes from the date save.
		assertFalse(stored().enabled);
		TimeDatePreference date = open("timedate_preference", TimeDatePreference.class);
		date.findViewById(R.id.btnsetdate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 4 here is May.
		picker.updateDate(2031, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date dialog's posted callback before save.
		shadowOf(Looper.getMainLooper()).idle();
		date.findViewById(R.id.save).performClick();

		AlarmPro a = back(date);
		assertEquals(2031, a.year);
		assertEquals(4, a.month); // May, zero-based
		assertEquals(17, a.dayofmonth);
		// the switched-off alarm is stored enabled and scheduled for that day
		assertTrue(a.enabled);
		// AlarmManager's next alarm must equal calculateAlarm for the stored time, days and the
		// picked date.
		assertEquals(AlarmsPro.calculateAlarm(a.hour, a.minutes, a.daysOfWeek, 2031, 4, 17).getTimeInMillis(),
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);
		Calendar c = Calendar.getInstance();
		c.set(2031, 4, 17);
		// The summary uses the device's date format for the same day.
		assertEquals(android.text.format.DateFormat.getDateFormat(app).format(c.getTime()),
				setAlarm.findPreference("timedate_preference").getSummary());
		// Saving a date also shows a toast.
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noDateReturnsMinusOne() {
		AlarmPro pre = stored();
		pre.year = 2031;
		pre.month = 4;
		pre.dayofmonth = 17;
		// A date is stored first, so the no-date choice has something to clear.
		AlarmsPro.updateAlarmAndEnableAlertIfNecessaire(app, pre);
		TimeDatePreference date = open("timedate_preference", TimeDatePreference.class);
		date.findViewById(R.id.btnnodate).performClick();
		date.findViewById(R.id.save).performClick();
		AlarmPro a = back(date);
		// No date is stored as -1 in all three fields.
		assertEquals("-1 -1 -1", a.year + " " + a.month + " " + a.dayofmonth);
		// With no date, the summary shows the nodate string.
		assertEquals(app.getString(R.string.nodate), setAlarm.findPreference("timedate_preference").getSummary());
	}

	/** Clicks a choice of MusicOrRingtonePref and answers the picker it opens with the given result. */
	private AlarmPro chooseSound(int buttonId, Intent pickerResult) {
		// A non-null pickerResult means the button opened the system ringtone picker; null means
		// it opened a DirectoryPicker, which the helper runs here.
		MusicOrRingtonePref sound = open("sound_preference", MusicOrRingtonePref.class);
		sound.findViewById(buttonId).performClick();
		IntentForResult picker = shadowOf(sound).getNextStartedActivityForResult();
		if (pickerResult != null) {
			// A given result must answer the system ringtone picker, checked by its action.
			assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		} else { // a DirectoryPicker at the storage root: drive it
			DirectoryPicker dp = Robolectric.buildActivity(DirectoryPicker.class, picker.intent).setup().get();
			ListView list = dp.getListView();
			// In file mode the first row is tapped, so the wanted file must be the first entry at
			// the storage root.
			if (picker.intent.getBooleanExtra(DirectoryPicker.RETURN_FILE_ONLY, false)) // tap the file
				list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			dp.findViewById(R.id.btnChoose).performClick();
			// The picker's own result intent becomes the answer passed back.
			pickerResult = shadowOf(dp).getResultIntent();
		}
		// RESULT_OK and the answer go back to the sound screen, which then finishes and is handed
		// on by back.
		shadowOf(sound).receiveResult(picker.intent, Activity.RESULT_OK, pickerResult);
		return back(sound);
	}

	@Test
	public void ringtoneChoiceStoresAlertUri() {
		// The URI is only stored and compared, never opened.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		AlarmPro a = chooseSound(R.id.btnringtone,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// A ringtone choice is stored as ringtonetype 0 with the picked URI in alert.
		assertEquals(0, a.ringtonetype);
		assertEquals(tone, a.alert);
	}

	@Test
	public void musicFileChoiceStoresFilePath() throws Exception {
		File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
		assertTrue(song.createNewFile());
		AlarmPro a = chooseSound(R.id.btnmusicfile, null);
		// A music file is stored as type 1 with the file's full path.
		assertEquals(1, a.ringtonetype);
		assertEquals(song.getAbsolutePath(), a.pathmusicfile);
	}

	@Test
	public void folderChoiceStoresFolderPath() {
		AlarmPro pre = stored();
		// The alarm is made silent first, so the test can show that choosing a folder clears this.
		pre.silent = true;
		AlarmsPro.updateAlarmAndEnableAlertIfNecessaire(app, pre);
		AlarmPro a = chooseSound(R.id.btnrandomfolder, null);
		// A folder is stored as type 2 and switches silent off.
		assertEquals(2, a.ringtonetype);
		assertFalse(a.silent);
		// The stored path is the storage root where the picker started and was chosen.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), a.pathmusicfile);
	}
}
