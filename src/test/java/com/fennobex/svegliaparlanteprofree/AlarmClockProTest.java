/*
 * Drives the alarm list screen under Robolectric against the two rows the provider starts with. It
 * checks each row's text, and that a row click and the add and settings buttons start the right
 * activities. It also checks that an alarm added while the screen is paused shows up after it
 * resumes.
 */
package com.fennobex.svegliaparlanteprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockProTest {

	@Test
	public void listsTheSeededAlarmsAndOpensEditorAndSettings() {
		ActivityController<AlarmClockPro> controller = Robolectric.buildActivity(AlarmClockPro.class).setup();
		AlarmClockPro activity = controller.get();
		ListView list = activity.getListView();
		// Two rows: 8:30 Monday to Friday, off, and 9:00 at weekends.
		assertEquals(2, list.getAdapter().getCount());
		String first = (String) list.getAdapter().getItem(0);
		assertTrue(first, first.contains("8:30") && first.contains("Mon") && first.contains("Fri") && first.endsWith("(off)"));
		String second = (String) list.getAdapter().getItem(1);
		assertTrue(second, second.contains("9:00") && second.contains("Sat") && second.contains("Sun"));

		// Position 1 is the 9:00 alarm, which the editor receives as id 2.
		shadowOf(list).performItemClick(1);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetAlarmPro.class.getName(), edit.getComponent().getClassName());
		assertEquals(2, edit.getIntExtra("alarm_id", -1));

		activity.findViewById(R.id.add_alarm).performClick();
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(SetAlarmPro.class.getName(), add.getComponent().getClassName());
		// A new alarm opens the editor with no id extra.
		assertFalse(add.hasExtra("alarm_id"));

		activity.findViewById(R.id.settings).performClick();
		assertEquals(SettingsActivityPro.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// a new alarm shows once the list comes back to the front
		AlarmPro alarm = new AlarmPro();
		alarm.hour = 6;
		alarm.minutes = 15;
		AlarmsPro.addAlarmAndEnableAlertIfNecessaire(activity, alarm);
		// Pausing and resuming rereads the alarms; the 6:15 alarm is expected first, ahead of
		// 8:30.
		controller.pause().resume();
		assertEquals(3, activity.getListView().getAdapter().getCount());
		assertTrue(((String) activity.getListView().getAdapter().getItem(0)).contains("6:15"));
	}
}
