/*
 * Robolectric tests drive the voice-message recorder along the path a user takes to reach it.
 * SetAlarmPro opens the spoken-message screen, and that screen's checkbox starts
 * AudioMsgRecordDialog for a result. Before every test, permissions and mounted storage are set
 * up. openRecorder then builds the three activities in order and keeps setAlarm, tts and both
 * request intents in fields, so each result can be handed back up the chain by hand. recordAndName
 * toggles recording twice and answers the SaveAudiodialog it starts. The tests then check the
 * VocalMsg folder, the name shown, the prompts for empty or taken names, listing, playback,
 * deletion and the disabled state without storage.
 */
package com.fennobex.svegliaparlanteprofree;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioMsgRecordDialogTest {

	/**
	 * The Robolectric application, used to grant permissions, build intents, read strings and
	 * reach the content resolver that holds stored alarms.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * root is the emulated external storage root, and vocalDir is where the recorder is expected
	 * to put named messages.
	 */
	private File root, vocalDir;
	private SetAlarmPro setAlarm;
	private TTSPreferencePro tts;
	/**
	 * These are the intents SetAlarmPro and TTSPreferencePro started for a result; receiveResult
	 * needs the same intent to route a result back to the right caller.
	 */
	private IntentForResult ttsRequest, recRequest;

	@Before
	public void giveStorageAndPermissions() {
		// All three permissions are granted up front so the recorder starts without asking; the
		// storage-grant test revokes them itself.
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
		// Mounted storage lets the recorder enable its controls; the no-storage test overrides
		// this with MEDIA_REMOVED.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Environment.getExternalStorageDirectory();
		vocalDir = new File(root, "SvegliaParlantePro/VocalMsg");
	}

	/** SetAlarmPro -> spoken-message screen -> voice-message box, which opens the recorder. */
	private AudioMsgRecordDialog openRecorder() {
		// Stored alarm 1 is opened, and its row is where the saved audio settings are read back at
		// the end.
		setAlarm = buildActivity(SetAlarmPro.class,
				new Intent(app, SetAlarmPro.class).putExtra("alarm_id", 1)).setup().get();
		// The preference click is called directly, and the activity it starts is captured as
		// ttsRequest.
		setAlarm.onPreferenceTreeClick(setAlarm.getPreferenceScreen(), setAlarm.findPreference("tts_preference"));
		ttsRequest = shadowOf(setAlarm).getNextStartedActivityForResult();
		tts = buildActivity(TTSPreferencePro.class, ttsRequest.intent).setup().get();
		// Ticking the voice-message box is what starts the recorder for a result.
		tts.findViewById(R.id.audiovocalchkbox).performClick();
		recRequest = shadowOf(tts).getNextStartedActivityForResult();
		return buildActivity(AudioMsgRecordDialog.class, recRequest.intent).setup().get();
	}

	/** Records a take, stops it and answers SaveAudiodialog with the name. */
	private void recordAndName(AudioMsgRecordDialog rec, String name) throws Exception {
		// the shadow recorder writes nothing: put a take where the recorder writes it
		assertTrue(new File(root, "SvegliaParlantePro/vocaldescr.3gp").createNewFile());
		// The first click starts a take and the second stops it; only after stopping is a
		// SaveAudiodialog started for the name.
		rec.findViewById(R.id.recording).performClick();
		rec.findViewById(R.id.recording).performClick();
		IntentForResult ask = shadowOf(rec).getNextStartedActivityForResult();
		SaveAudiodialog save = buildActivity(SaveAudiodialog.class, ask.intent).setup().get();
		((EditText) save.findViewById(R.id.savefilename)).setText(name);
		save.findViewById(R.id.save).performClick();
		// The name dialog's own result code and intent go back to the recorder, so its result
		// handling runs as it would on a device.
		shadowOf(rec).receiveResult(ask.intent, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
	}

	private String shown(AudioMsgRecordDialog rec) {
		// Tests compare this text with the saved file name, including its .3gp extension.
		return ((TextView) rec.findViewById(R.id.txtaudiofilename)).getText().toString();
	}

	@Test
	public void namedRecordingIsSavedSelectedAndReachesTheAlarm() throws Exception {
		AudioMsgRecordDialog rec = openRecorder();
		recordAndName(rec, "morning");
		// The typed name "morning" is saved with .3gp added.
		assertTrue(new File(vocalDir, "morning.3gp").exists());
		assertEquals("morning.3gp", shown(rec));

		// Back finishes the recorder with its result, which is then carried to the TTS screen,
		// saved there and carried on to SetAlarmPro.
		rec.onBackPressed();
		shadowOf(tts).receiveResult(recRequest.intent, shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		tts.findViewById(R.id.save).performClick();
		shadowOf(setAlarm).receiveResult(ttsRequest.intent, shadowOf(tts).getResultCode(), shadowOf(tts).getResultIntent());
		// Idling runs any work posted on the main looper before the stored alarm is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlarmPro a = AlarmsPro.getAlarm(app.getContentResolver(), 1);
		assertTrue(a.audiomsg);
		assertEquals("morning.3gp", a.audiofilename);
	}

	@Test
	public void storageGrantedAfterTheStartMakesTheFoldersSoSavingWorks() throws Exception {
		String[] perms = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO};
		// Denying before opening makes the recorder start without storage access.
		shadowOf(app).denyPermissions(perms);
		File blocked = new File(root, "SvegliaParlantePro"); // no folder can be made before the grant
		// createNewFile must succeed, so a plain file really occupies the path the folders need.
		assertTrue(blocked.createNewFile());
		AudioMsgRecordDialog rec = openRecorder();
		// The blocker is removed before the grant, so only the permission result can have made the
		// folders checked below.
		assertTrue(blocked.delete());
		shadowOf(app).grantPermissions(perms);
		// new int[3] holds three zeros, the value of PERMISSION_GRANTED, so all three permissions
		// report granted.
		rec.onRequestPermissionsResult(200, perms, new int[3]);
		assertTrue(vocalDir.isDirectory());
		recordAndName(rec, "morning");
		assertTrue(new File(vocalDir, "morning.3gp").exists());
	}

	@Test
	public void emptyNameShowsFileNameError() throws Exception {
		AudioMsgRecordDialog rec = openRecorder();
		recordAndName(rec, "");
		// An empty name opens an error dialog instead of saving.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.dialog_filename_error_title), shadowOf(dialog).getTitle());
		// The folder exists but stays empty, so the take was not saved under a blank name.
		assertArrayEquals(new String[0], vocalDir.list());
	}

	@Test
	public void takenNameAsksBeforeOverwritingAndNoAsksAnotherName() throws Exception {
		// A file placed under the same name makes "morning" a taken name.
		assertTrue(vocalDir.mkdirs());
		assertTrue(new File(vocalDir, "morning.3gp").createNewFile());
		AudioMsgRecordDialog rec = openRecorder();
		recordAndName(rec, "morning");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_file_exists_title), shadowOf(ask).getTitle());
		// Answering No must start a fresh SaveAudiodialog so another name can be typed.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SaveAudiodialog.class.getName(),
				shadowOf(rec).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void takenNameYesReplacesTheOldMessage() throws Exception {
		assertTrue(vocalDir.mkdirs());
		// The old file holds three bytes, so a replacement shows up as a change in length.
		java.nio.file.Files.write(new File(vocalDir, "morning.3gp").toPath(), "old".getBytes());
		AudioMsgRecordDialog rec = openRecorder();
		recordAndName(rec, "morning");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The placed take is empty, so a length of 0 proves the new take replaced the old bytes.
		assertEquals(0, new File(vocalDir, "morning.3gp").length());
		assertEquals("morning.3gp", shown(rec));
		rec.onBackPressed();
		// The chosen name leaves the recorder in its result under "audiofilename".
		assertEquals("morning.3gp", shadowOf(rec).getResultIntent().getStringExtra("audiofilename"));
	}

	@Test
	public void openListsMessagesPlaysTheChosenOneAndDeleteRemovesIt() throws Exception {
		assertTrue(vocalDir.mkdirs());
		File msg = new File(vocalDir, "hello.3gp");
		assertTrue(msg.createNewFile());
		// A non-.3gp file sits beside the message, and the list must leave it out.
		assertTrue(new File(vocalDir, "notes.txt").createNewFile());
		// MediaInfo with a 1000 ms duration and no preparation delay lets the shadow player
		// prepare this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(msg.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		// The create listener captures the player the dialog makes, since the test has no other
		// handle on it.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		AudioMsgRecordDialog rec = openRecorder();

		rec.findViewById(R.id.open).performClick();
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {"hello.3gp"}, list.getItems());
		// Choosing the row must both start playback and show the name.
		list.clickOnItem(0);
		assertTrue(player[0].isPlaying());
		assertEquals("hello.3gp", shown(rec));

		// Delete asks for confirmation; Yes removes the file and clears the shown name.
		rec.findViewById(R.id.deletebtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(msg.exists());
		assertEquals("", shown(rec));
	}

	@Test
	public void withoutStorageTheControlsAreDisabled() {
		// This overrides the mounted state set before the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The recorder is built directly with a start intent that has no message and an empty
		// name, skipping the SetAlarmPro chain.
		AudioMsgRecordDialog rec = buildActivity(AudioMsgRecordDialog.class, new Intent(app, AudioMsgRecordDialog.class)
				.putExtra("audiomsg", false).putExtra("audiofilename", "")).setup().get();
		for (int id : new int[] {R.id.recording, R.id.open, R.id.playbtnimg, R.id.deletebtn})
			assertFalse(rec.findViewById(id).isEnabled());
		// Without storage, the name field shows the sd_not_available text instead of a file name.
		assertEquals(app.getString(R.string.sd_not_available), shown(rec));
	}
}
