/*
 * Shows every stored alarm as one text row, sorted by hour and then minutes, and opens the editor
 * for a new alarm, an existing one, or the settings screen. The list is rebuilt from the provider
 * each time the screen resumes, so changes made in the editor appear on return. mIds keeps the
 * alarm id of each row at the same position, and a tap uses it to tell the editor which alarm to
 * open.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;

/** The start: lists the stored alarms; a tap edits one, the buttons add one or open settings. */
public class AlarmClockPro extends ListActivity {

	/**
	 * Index i holds the id of the row at list position i; it is filled in the same loop as the
	 * rows, so the two stay aligned.
	 */
	private final ArrayList<Integer> mIds = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_clock);
		findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AlarmClockPro.this, SetAlarmPro.class));
			}
		});
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(AlarmClockPro.this, SettingsActivityPro.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<String> rows = new ArrayList<String>();
		// Cleared before the query so that ids from an earlier resume never shift the positions.
		mIds.clear();
		Cursor c = getContentResolver().query(AlarmPro.Columns.CONTENT_URI,
				AlarmPro.Columns.ALARM_QUERY_COLUMNS, null, null,
				AlarmPro.Columns.DEFAULT_SORT_ORDER);
		while (c.moveToNext()) {
			AlarmPro alarm = new AlarmPro(c);
			// Only the hour and minute are set and the date stays today's, since this Calendar is
			// used just for formatting.
			Calendar time = Calendar.getInstance();
			time.set(Calendar.HOUR_OF_DAY, alarm.hour);
			time.set(Calendar.MINUTE, alarm.minutes);
			mIds.add(alarm.id);
			rows.add(getString(R.string.alarm_row, AlarmsPro.formatTime(this, time),
					alarm.getLabelOrDefault(this), alarm.daysOfWeek.toString(this, true),
					getString(alarm.enabled ? R.string.alarm_on : R.string.alarm_off)));
		}
		c.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes mIds, so the extra carries the stored alarm id rather than the
		// adapter's row id.
		startActivity(new Intent(this, SetAlarmPro.class).putExtra("alarm_id", mIds.get(position)));
	}
}
