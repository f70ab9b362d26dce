/*
 * Links the editor, the provider and AlarmManager. Add and update write a ContentValues row, then
 * scheduleIfEnabled computes the next time and either schedules or cancels the alarm. Each alarm's
 * PendingIntent uses the alarm id as its request code, so the id must be set before scheduling,
 * and disabling rebuilds a matching intent to find the alarm. Every schedule or cancel ends in
 * initMyStatusBarIcon, which recounts the enabled rows, refreshes the widget list and shows or
 * removes the ongoing notification.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import com.fennobex.svegliaparlanteprofree.widget.SV_WidgetProvider;

import java.util.Calendar;

/**
 * Stores alarms through AlarmProviderPro and schedules each enabled one with AlarmManager as a
 * broadcast to AlarmReceiverPro carrying the marshalled alarm.
 */
public class AlarmsPro {

	static final String ALARM_ALERT_ACTION = "com.fennobex.svegliaparlanteprofree.ALARM_ALERT";
	static final String ALARM_RAW_DATA = "intent.extra.alarm_pro_raw";
	private static final String STATUS_BAR_TAG = "alarm_set";

	/**
	 * Returns null when no row has this id or the query yields no cursor.
	 */
	public static AlarmPro getAlarm(ContentResolver contentResolver, int alarmId) {
		Cursor cursor = contentResolver.query(
				ContentUris.withAppendedId(AlarmPro.Columns.CONTENT_URI, alarmId),
				AlarmPro.Columns.ALARM_QUERY_COLUMNS, null, null, null);
		AlarmPro alarm = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				alarm = new AlarmPro(cursor);
			}
			cursor.close();
		}
		return alarm;
	}

	public static Cursor getFilteredAlarmsCursor(ContentResolver contentResolver) {
		return contentResolver.query(AlarmPro.Columns.CONTENT_URI,
				AlarmPro.Columns.ALARM_QUERY_COLUMNS, "enabled=?", new String[] {"1"},
				AlarmPro.Columns.DEFAULT_SORT_ORDER);
	}

	public static void deleteAlarm(Context context, int alarmId) {
		// -1 marks an alarm never stored, so there is no row or schedule to remove.
		if (alarmId == -1) return;
		// The alarm is read before the delete, because afterwards getAlarm would find no row to
		// pass to disableAlert.
		AlarmPro alarm = getAlarm(context.getContentResolver(), alarmId);
		context.getContentResolver().delete(
				ContentUris.withAppendedId(AlarmPro.Columns.CONTENT_URI, alarmId), null, null);
		// disableAlert also brings the status-bar sign in step, now that the row is gone
		if (alarm != null) {
			disableAlert(context, alarm);
		}
	}

	/** Inserts the alarm, sets its new id, and schedules it when enabled. */
	public static long addAlarmAndEnableAlertIfNecessaire(Context context, AlarmPro alarm) {
		Uri uri = context.getContentResolver().insert(AlarmPro.Columns.CONTENT_URI,
				createContentValues(alarm));
		// The new row's id is taken from the returned Uri before scheduling, since it becomes the
		// request code.
		alarm.id = (int) ContentUris.parseId(uri);
		return scheduleIfEnabled(context, alarm);
	}

	/** Stores the alarm and schedules or cancels it. */
	public static long updateAlarmAndEnableAlertIfNecessaire(Context context, AlarmPro alarm) {
		context.getContentResolver().update(
				ContentUris.withAppendedId(AlarmPro.Columns.CONTENT_URI, alarm.id),
				createContentValues(alarm), null, null);
		return scheduleIfEnabled(context, alarm);
	}

	/**
	 * Returns the computed time even when nothing is scheduled. A past fixed date gives -1, which
	 * also leads to a cancel.
	 */
	private static long scheduleIfEnabled(Context context, AlarmPro alarm) {
		long time = nextAlarmTime(alarm);
		if (alarm.enabled && time >= 0) {
			enableAlert(context, alarm, time);
		} else {
			disableAlert(context, alarm);
		}
		return time;
	}

	private static long nextAlarmTime(AlarmPro alarm) {
		// If any of year, month or day is -1, the alarm is treated as daily or repeating;
		// otherwise it fires on that one date.
		if (alarm.year == -1 || alarm.month == -1 || alarm.dayofmonth == -1) {
			return calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
		}
		return calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek, alarm.year,
				alarm.month, alarm.dayofmonth).getTimeInMillis();
	}

	private static ContentValues createContentValues(AlarmPro alarm) {
		// _ID is never put, so an insert gets an id assigned by the provider and an update keeps
		// the row's id.
		ContentValues values = new ContentValues(28);
		values.put("enabled", alarm.enabled ? 1 : 0);
		values.put("hour", alarm.hour);
		values.put("minutes", alarm.minutes);
		values.put("alarmtime", alarm.time);
		values.put("daysofweek", alarm.daysOfWeek.getCoded());
		values.put("vibrate", alarm.vibrate);
		values.put("message", alarm.label);
		// silent takes precedence over alert. A null alert is stored as "", which AlarmPro(Cursor)
		// reads back as the default ringtone.
		values.put("alert", alarm.silent ? AlarmPro.ALERT_SILENT
				: alarm.alert == null ? "" : alarm.alert.toString());
		values.put("text", alarm.text);
		values.put("fadein", alarm.fadein);
		values.put("volumetts", alarm.volumetts);
		values.put("ttsfadein", alarm.ttsfadein);
		values.put("saytime", alarm.saytime);
		values.put("repeattts", alarm.repeattts);
		values.put("pitch", alarm.pitch);
		values.put("speed", alarm.speed);
		values.put("weather", alarm.weather);
		values.put("city", alarm.city);
		values.put("degree", alarm.degree);
		values.put("audiofilename", alarm.audiofilename);
		values.put("audiomsg", alarm.audiomsg);
		values.put("pathmusicfile", alarm.pathmusicfile);
		values.put("ringtonetype", alarm.ringtonetype);
		values.put("time_format_24", alarm.time_format_24);
		values.put("year", alarm.year);
		values.put("month", alarm.month);
		values.put("dayofmonth", alarm.dayofmonth);
		return values;
	}

	/** Schedules the alarm's next occurrence, when it is enabled. */
	public static void setNextAlert(Context context, AlarmPro alarm) {
		// Unlike scheduleIfEnabled, a disabled alarm or a past date is left alone here and nothing
		// is cancelled.
		if (alarm.enabled) {
			long time = nextAlarmTime(alarm);
			if (time >= 0) {
				enableAlert(context, alarm, time);
			}
		}
	}

	/** Schedules the alarm at atTimeInMillis; its id is the request code. */
	public static void enableAlert(Context context, AlarmPro alarm, long atTimeInMillis) {
		// The time is stored before marshalling, so the scheduled moment travels inside the bytes.
		alarm.time = atTimeInMillis;
		Intent intent = new Intent(ALARM_ALERT_ACTION);
		intent.setClass(context, AlarmReceiverPro.class);
		// The alarm travels as raw marshalled bytes, not as a Parcelable extra. A receiver has to
		// unmarshall them and rebuild the AlarmPro in writeToParcel's order.
		Parcel out = Parcel.obtain();
		alarm.writeToParcel(out, 0);
		out.setDataPosition(0);
		intent.putExtra(ALARM_RAW_DATA, out.marshall());
		// marshall has already copied the bytes, so the Parcel can go back to the pool.
		out.recycle();

		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this id and replaces it, so
		// rescheduling carries the new bytes.
		PendingIntent sender = PendingIntent.getBroadcast(context, alarm.id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at the wall-clock time and wakes the device, and this call also fires
		// while the device is idle.
		am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atTimeInMillis, sender);
		initMyStatusBarIcon(context, true, 1);
	}

	public static void disableAlert(Context context, AlarmPro alarm) {
		Intent intent = new Intent(ALARM_ALERT_ACTION);
		intent.setClass(context, AlarmReceiverPro.class);
		// PendingIntent matching ignores extras, so action, class and id find the one made by
		// enableAlert. FLAG_NO_CREATE gives null when none exists, and then only the status bar is
		// refreshed.
		PendingIntent sender = PendingIntent.getBroadcast(context, alarm.id, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (sender != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			// Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup finds
			// nothing.
			sender.cancel();
		}
		initMyStatusBarIcon(context, true, 1);
	}

	/**
	 * Keeps the status-bar sign of a set alarm in step with the stored alarms: shown with the
	 * number of enabled alarms while there is one and show is true, removed otherwise. Adding,
	 * changing and deleting an alarm pass through here, so the widget's list is reloaded too.
	 */
	public static void initMyStatusBarIcon(Context context, boolean show, int id) {
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		// The widget is refreshed before the count, even when no notification is shown.
		gm.notifyAppWidgetViewDataChanged(gm.getAppWidgetIds(new ComponentName(context, SV_WidgetProvider.class)),
				R.id.alarms_list);
		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
		Cursor cursor = getFilteredAlarmsCursor(context.getContentResolver());
		int enabledAlarms = cursor == null ? 0 : cursor.getCount();
		if (cursor != null) cursor.close();
		// Tag and id together name the notification; show false removes it whatever the count.
		if (!show || enabledAlarms == 0) {
			nm.cancel(STATUS_BAR_TAG, id);
			return;
		}
		// The channel id is the package name, and the notification is ongoing, silent and at
		// minimum priority.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				context.getPackageName())
				.setSmallIcon(R.drawable.stat_notify_alarm)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getResources().getQuantityString(R.plurals.alarms_set,
						enabledAlarms, enabledAlarms))
				.setOngoing(true)
				.setSilent(true)
				.setPriority(NotificationCompat.PRIORITY_MIN);
		nm.notify(STATUS_BAR_TAG, id, builder.build());
	}

	/**
	 * The next moment at hour:minute on one of the repeat days (any day when none is set), never
	 * now or earlier.
	 */
	public static Calendar calculateAlarm(int hour, int minute, AlarmPro.DaysOfWeek daysOfWeek) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		// Example: at 08:30, an alarm at 07:00 moves to tomorrow. One at 08:30 also moves, because
		// an equal minute counts as past, so the result is never now.
		if (hour < nowHour || hour == nowHour && minute <= nowMinute) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Example: on Friday at 22:00, an alarm at 07:00 for Monday to Friday (31) first lands on
		// Saturday. getNextAlarm then gives 2, so the result is Monday 07:00. With no repeat days,
		// -1 leaves the day unchanged.
		int addDays = daysOfWeek.getNextAlarm(c);
		if (addDays > 0) {
			c.add(Calendar.DAY_OF_WEEK, addDays);
		}
		return c;
	}

	/**
	 * hour:minute on the fixed date (month counted from 0). A moment already past gives a
	 * negative time.
	 */
	public static Calendar calculateAlarm(int hour, int minute, AlarmPro.DaysOfWeek daysOfWeek,
			int year, int month, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// month counts from 0, so 0 is January; seconds and milliseconds are zeroed so the
		// comparison is exact to the minute.
		c.set(year, month, dayOfMonth, hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTimeInMillis() <= System.currentTimeMillis()) {
			c.setTimeInMillis(-1);
		}
		return c;
	}

	public static String formatTime(Context context, int hour, int minute,
			AlarmPro.DaysOfWeek daysOfWeek) {
		return formatTime(context, calculateAlarm(hour, minute, daysOfWeek));
	}

	public static String formatTime(Context context, Calendar c) {
		// The 24-hour form gives 07:05 and the 12-hour form gives 7:05 AM.
		String format = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm aa";
		return (String) DateFormat.format(format, c);
	}
}
