/*
 * Robolectric tests cover the settings screen reached from the launcher, and backup and restore of
 * the alarm database through Activity_BackupRestore and DirectoryPicker. pick presses a
 * backup-screen button, runs the DirectoryPicker that was started from a chosen folder and passes
 * its result back. rows snapshots the launcher's alarm list. scheduled reads the alarm ids that
 * AlarmManager holds. Together they let a test compare the list and the schedule before a backup
 * and after a restore, with alarms deleted and added in between.
 */
package com.fennobex.svegliaparlanteprofree;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListView;

import com.fennobex.svegliaparlanteprofree.backup.DirectoryPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Rows are matched by identity, so the click reaches the same preference object the test
	 * holds.
	 */
	private static void click(SettingsActivityPro s, Preference pref) {
		ListView list = s.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) shadowOf(list).performItemClick(i);
		}
	}

	@Test
	public void settingsFromLauncher() {
		AlarmClockPro launcher = Robolectric.buildActivity(AlarmClockPro.class).setup().get();
		launcher.findViewById(R.id.settings).performClick();
		ActivityController<SettingsActivityPro> c = Robolectric.buildActivity(SettingsActivityPro.class,
				shadowOf(launcher).getNextStartedActivity()).setup();
		SettingsActivityPro s = c.get();

		ListPreference snooze = (ListPreference) s.findPreference("snooze_duration");
		// The stored snooze starts at ten minutes.
		assertEquals("10 minutes", snooze.getSummary());
		click(s, snooze);
		// Item 3 of the list is the 20-minute choice.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// the tap posts the dialog's dismiss on its decor view, a post Robolectric never runs
		snooze.getDialog().dismiss();
		// Idling lets the preference store the choice and update its summary.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20 minutes", snooze.getSummary());
		// The choice is stored as the string "20".
		assertEquals("20", snooze.getSharedPreferences().getString("snooze_duration", null));

		// the box shows the notification-policy access, whatever the tap did
		CheckBoxPreference silent = (CheckBoxPreference) s.findPreference(s.getString(R.string.PREF_ALARM_IN_SILENT_MODE));
		// Without notification-policy access the box starts unchecked.
		assertFalse(silent.isChecked());
		click(s, silent);
		// The tap opens the system screen for notification-policy access.
		assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
		// On resume the box is read again; still no access, so it stays unchecked.
		c.pause().resume();
		assertFalse(silent.isChecked());
		shadowOf(ctx.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
		c.pause().resume();
		// After access is granted, the next resume shows the box checked.
		assertTrue(silent.isChecked());

		click(s, s.findPreference("backup"));
		Intent backup = shadowOf(s).getNextStartedActivity();
		assertEquals(Activity_BackupRestore.class.getName(), backup.getComponent().getClassName());
		// without the storage permission the backup screen asks for it
		Activity_BackupRestore b = Robolectric.buildActivity(Activity_BackupRestore.class, backup).setup().get();
		// The backup screen asks for read and write storage, in that order.
		assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
				shadowOf(b).getLastRequestedPermission().requestedPermissions);
	}

	/** Clicks a button of the backup screen, drives the picker it opens at start, returns its result. */
	private static Intent pick(Activity_BackupRestore b, int button, File start, String fileName) {
		b.findViewById(button).performClick();
		Intent i = shadowOf(b).getNextStartedActivity();
		// START_DIR is replaced so the picker opens at the given folder.
		DirectoryPicker p = Robolectric.buildActivity(DirectoryPicker.class,
				new Intent(i).putExtra(DirectoryPicker.START_DIR, start.getPath())).setup().get();
		// A null fileName chooses the folder itself; otherwise the row with that name is tapped
		// first.
		if (fileName != null) {
			ListView list = p.getListView();
			for (int n = 0; n < list.getAdapter().getCount(); n++) {
				if (((File) list.getAdapter().getItem(n)).getName().equals(fileName)) shadowOf(list).performItemClick(n);
			}
		}
		p.findViewById(R.id.btnChoose).performClick();
		// The picker's result goes back to the backup screen, which runs the backup or restore.
		shadowOf(b).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		// The picker intent is returned so the caller can check its mode extras.
		return i;
	}

	private static List<Object> rows(AlarmClockPro launcher) {
		List<Object> rows = new ArrayList<Object>();
		// The adapter items are copied into a plain list so two snapshots can be compared with
		// equals.
		for (int i = 0; i < launcher.getListView().getAdapter().getCount(); i++) rows.add(launcher.getListView().getAdapter().getItem(i));
		return rows;
	}

	private int add(String label, int hour) {
		AlarmPro added = new AlarmPro();
		added.hour = hour;
		added.label = label;
		added.enabled = true;
		// Adding the alarm assigns added.id, which the helper returns.
		AlarmsPro.addAlarmAndEnableAlertIfNecessaire(ctx, added);
		return added.id;
	}

	/** The alarm ids that AlarmManager holds. */
	private Set<Integer> scheduled() {
		Set<Integer> ids = new HashSet<Integer>();
		for (ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Each PendingIntent's request code is read as the alarm id it schedules.
			ids.add(shadowOf(a.operation).getRequestCode());
		}
		return ids;
	}

	@Test
	public void backupThenRestoreBringsTheAlarmsAndTheirScheduleBack() {
		ActivityController<AlarmClockPro> launcher = Robolectric.buildActivity(AlarmClockPro.class).setup();
		int yoga = add("Yoga", 6), dentist = add("Dentist", 15);
		// Pausing and resuming refreshes the launcher list with the two added alarms.
		launcher.pause().resume();
		List<Object> before = rows(launcher.get());
		// The two added alarms make four rows.
		assertEquals(4, before.size());

		File folder = new File(Environment.getExternalStorageDirectory(), "backups");
		folder.mkdirs();
		Activity_BackupRestore b = Robolectric.buildActivity(Activity_BackupRestore.class).setup().get();
		Intent picker = pick(b, R.id.backup_button, folder, null);
		// Backup opens the picker in folder-only mode.
		assertTrue(picker.getBooleanExtra(DirectoryPicker.ONLY_DIRS, false));
		File copy = new File(folder, "rosamariasvegliapro.db");
		// The copy is written into the chosen folder under a fixed file name.
		assertEquals("Alarms saved to " + copy.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(copy.length() > 0);

		AlarmsPro.deleteAlarm(ctx, yoga);
		int lateShift = add("Late shift", 22);
		// After the backup, Yoga is deleted and Late shift added, so only Dentist and Late shift
		// are scheduled.
		assertEquals(new HashSet<Integer>(Arrays.asList(dentist, lateShift)), scheduled());

		picker = pick(b, R.id.restore_button, folder, "rosamariasvegliapro.db");
		// Restore opens the picker showing files and returning a single file.
		assertFalse(picker.getBooleanExtra(DirectoryPicker.ONLY_DIRS, true));
		assertTrue(picker.getBooleanExtra(DirectoryPicker.RETURN_FILE_ONLY, false));
		assertEquals("Alarms restored", ShadowToast.getTextOfLatestToast());
		launcher.pause().resume();
		// After restore the list equals the snapshot, and the schedule is back to Yoga and
		// Dentist, without Late shift.
		assertEquals(before, rows(launcher.get()));
		assertEquals(new HashSet<Integer>(Arrays.asList(yoga, dentist)), scheduled());
	}

	@Test
	public void restoreOfAMissingFileFailsAndKeepsTheAlarms() {
		Activity_BackupRestore b = Robolectric.buildActivity(Activity_BackupRestore.class).setup().get();
		b.findViewById(R.id.restore_button).performClick();
		// The picker is answered directly with a path that does not exist.
		shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivity(), Activity_BackupRestore.RESULT_OK,
				new Intent().putExtra(DirectoryPicker.CHOSEN_DIRECTORY, "/no/such/copy.db"));
		assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());
		// Alarm 1 keeps its hour of 8, so the failed restore changed nothing.
		assertEquals(8, AlarmsPro.getAlarm(ctx.getContentResolver(), 1).hour);
	}
}
