/*
 * Shows the seven weekday names, Monday first, as a multiple-choice list and keeps two DaysOfWeek
 * sets: the saved one and a working copy that the ticks edit. The copy is reset from the saved set
 * each time the dialog is built. It is written back only when the dialog closes with OK, which
 * also refreshes the summary and notifies the change listener.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/** Picks the repeat days of an alarm, Monday first, in a multiple-choice dialog. */
public class MyRepeatPreference extends ListPreference {

	private AlarmPro.DaysOfWeek mDaysOfWeek = new AlarmPro.DaysOfWeek(0);
	// The days ticked in the open dialog; they replace mDaysOfWeek only on OK.
	private AlarmPro.DaysOfWeek mNewDaysOfWeek = new AlarmPro.DaysOfWeek(0);

	public MyRepeatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getWeekdays is indexed by the Calendar constants, with SUNDAY at 1, so the names are
		// picked one by one to put Monday first; they serve as both entries and values.
		String[] weekdays = new DateFormatSymbols().getWeekdays();
		String[] values = new String[] {weekdays[Calendar.MONDAY], weekdays[Calendar.TUESDAY],
				weekdays[Calendar.WEDNESDAY], weekdays[Calendar.THURSDAY],
				weekdays[Calendar.FRIDAY], weekdays[Calendar.SATURDAY], weekdays[Calendar.SUNDAY]};
		setEntries(values);
		setEntryValues(values);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			mDaysOfWeek.set(mNewDaysOfWeek);
			setSummary(mDaysOfWeek.toString(getContext(), true));
			callChangeListener(mDaysOfWeek);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		mNewDaysOfWeek.set(mDaysOfWeek);
		builder.setMultiChoiceItems(getEntries(), mDaysOfWeek.getBooleanArray(),
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mNewDaysOfWeek.set(which, isChecked);
					}
				});
	}

	public void setDaysOfWeek(AlarmPro.DaysOfWeek dow) {
		mDaysOfWeek.set(dow);
		mNewDaysOfWeek.set(dow);
		setSummary(dow.toString(getContext(), true));
	}

	public AlarmPro.DaysOfWeek getDaysOfWeek() {
		return mDaysOfWeek;
	}
}
