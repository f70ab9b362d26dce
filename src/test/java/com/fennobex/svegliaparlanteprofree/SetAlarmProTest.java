/*
 * Robolectric tests cover SetAlarmPro's own rows, buttons and toasts, checked against alarms read
 * back through AlarmsPro. open builds the activity for a stored id, or for a new alarm when given
 * -1, and the new alarm then appears as id 3. click taps a preference's row as a user would, and
 * ok presses a dialog's positive button. Both helpers idle the main looper afterwards, so posted
 * storing and scheduling have run before the asserts. The tests cover picking a time, the
 * countdown toast text, editing and reverting, deleting, saving a new alarm and a past fixed date.
 */
package com.fennobex.svegliaparlanteprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmProTest {
	/**
	 * The application context, used for strings, the content resolver and the alarm service.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static SetAlarmPro open(int id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SetAlarmPro.class);
		// -1 leaves out the alarm_id extra, which is how a new alarm is opened.
		if (id != -1) i.putExtra("alarm_id", id);
		return Robolectric.buildActivity(SetAlarmPro.class, i).setup().get();
	}

	/** Taps the preference's row, as the user does. */
	private static void click(SetAlarmPro a, String key) {
		Preference p = a.findPreference(key);
		// Rows are matched to the preference by identity, and the matching position is clicked
		// through the ListView so SetAlarmPro's own click handling runs.
		ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == p) shadowOf(a.getListView()).performItemClick(i);
		}
		idle();
	}

	private static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newAlarmPickedTimeIsStoredScheduledAndToasted() {
		SetAlarmPro a = open(-1);
		click(a, "time");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(5, 45);
		ok(picker);

		// The new alarm is stored as id 3.
		AlarmPro stored = AlarmsPro.getAlarm(ctx.getContentResolver(), 3);
		assertTrue(stored.enabled);
		assertEquals(5, stored.hour);
		assertEquals(45, stored.minutes);
		// The expected trigger is calculateAlarm for 5:45 on the stored repeat days.
		long expected = AlarmsPro.calculateAlarm(5, 45, stored.daysOfWeek).getTimeInMillis();
		ScheduledAlarm scheduled = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(expected, scheduled.triggerAtTime);
		// The scheduled PendingIntent must target AlarmReceiverPro and carry the alarm as
		// non-empty raw bytes.
		Intent broadcast = shadowOf(scheduled.operation).getSavedIntent();
		assertEquals(AlarmReceiverPro.class.getName(), broadcast.getComponent().getClassName());
		assertTrue(broadcast.getByteArrayExtra("intent.extra.alarm_pro_raw").length > 0);
		// The toast is formatToast of the same trigger time.
		assertEquals(SetAlarmPro.formatToast(ctx, expected), ShadowToast.getTextOfLatestToast());

		// revert of a new alarm deletes the row it made
		a.findViewById(R.id.alarm_revert).performClick();
		// Reverting a new alarm deletes the row it made.
		assertNull(AlarmsPro.getAlarm(ctx.getContentResolver(), 3));
	}

	@Test
	public void toastFormatFollowsTheUnitsShown() {
		String[] formats = ctx.getResources().getStringArray(R.array.alarm_set);
		// 26 hours, 5 minutes and 30 seconds is 93,930,000 ms, shown as 1 day, 2 hours and 5
		// minutes with the seconds dropped.
		long ahead = ((26 * 60 + 5) * 60 + 30) * 1000L;
		assertEquals(String.format(formats[7], "1 day", "2 hours", "5 minutes"),
				SetAlarmPro.formatToast(ctx, System.currentTimeMillis() + ahead));
		// Thirty seconds ahead uses formats[0], which takes no units.
		assertEquals(formats[0], SetAlarmPro.formatToast(ctx, System.currentTimeMillis() + 30000));
	}

	@Test
	public void existingAlarmEditsAreStoredAndRevertRestoresThem() {
		SetAlarmPro a = open(1);
		click(a, "label");
		((EditTextPreference) a.findPreference("label")).getEditText().setText("Gym");
		// Pressing OK on the label dialog stores the text.
		ok(ShadowDialog.getLatestDialog());
		// vibrate is toggled from on to off and fadein from off to on, as the revert checks below
		// show.
		click(a, "vibrate");
		click(a, "fadein");
		click(a, "setRepeat");
		AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 5 adds bit 5 to the repeat days.
		shadowOf(days.getListView()).performItemClick(5);
		ok(days);

		AlarmPro stored = AlarmsPro.getAlarm(ctx.getContentResolver(), 1);
		assertEquals("Gym", stored.label);
		assertFalse(stored.vibrate);
		assertTrue(stored.fadein);
		// 31 sets bits 0 to 4; adding 1 << 5, which is 32, gives 63.
		assertEquals(31 | 1 << 5, stored.daysOfWeek.getCoded());
		// Editing an alarm stores it enabled.
		assertTrue(stored.enabled);

		// Revert writes back the values the alarm had when opened, including being switched off.
		a.findViewById(R.id.alarm_revert).performClick();
		stored = AlarmsPro.getAlarm(ctx.getContentResolver(), 1);
		assertEquals("", stored.label);
		assertTrue(stored.vibrate);
		assertFalse(stored.fadein);
		assertEquals(31, stored.daysOfWeek.getCoded());
		assertFalse(stored.enabled);
	}

	@Test
	public void deleteRemovesTheAlarmAfterConfirmation() {
		SetAlarmPro a = open(2);
		a.findViewById(R.id.alarm_delete).performClick();
		// The row stays until the question is confirmed.
		assertTrue(AlarmsPro.getAlarm(ctx.getContentResolver(), 2) != null);
		ok(ShadowDialog.getLatestDialog());
		assertNull(AlarmsPro.getAlarm(ctx.getContentResolver(), 2));
		// Confirmed deletion also finishes the screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void saveAsksAboutDrawingOverAppsAndSavesEitherWay() {
		SetAlarmPro a = open(-1);
		a.findViewById(R.id.alarm_save).performClick();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// Save first asks about drawing over other apps.
		assertEquals(ctx.getString(R.string.allowoverlay), shadowOf(question).getMessage());
		// Answering No still saves and finishes.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(3, AlarmsPro.getAlarm(ctx.getContentResolver(), 3).id);
	}

	@Test
	public void aFixedDateAlreadyPastIsToldNotCounted() {
		SetAlarmPro a = open(1);
		click(a, "timedate_preference");
		// The date screen is answered directly with a result, without building it.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(started, android.app.Activity.RESULT_OK, new Intent()
				.putExtra("year", 2000).putExtra("month", 0).putExtra("dayofmonth", 1));
		// A past date gives the data_antecedente toast instead of a countdown, yet the date is
		// still stored.
		assertEquals(ctx.getString(R.string.data_antecedente), ShadowToast.getTextOfLatestToast());
		assertEquals(2000, AlarmsPro.getAlarm(ctx.getContentResolver(), 1).year);
	}
}
