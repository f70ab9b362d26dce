/*
 * Handles alarm broadcasts in three ways chosen by the Intent action. A killed alarm gets a
 * silenced notification and, if it repeats and is still enabled, is scheduled again; a snooze
 * cancel disables the alert and reschedules a repeating alarm. Any other action is treated as an
 * alarm firing: the alarm is rebuilt from raw parcel bytes, the CPU is kept awake, the alert
 * activity is started, the next occurrence is scheduled or a one-shot alarm is switched off in the
 * provider, and a high-priority notification is posted under the alarm's id.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;

import androidx.core.app.NotificationCompat;

public class AlarmReceiverPro extends BroadcastReceiver {
	final private static int STALE_WINDOW = 30 * 60;  // 30 min
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {	
		this.context = context;
		
		// Read for every action, but only the snooze-cancel branch uses it.
		final AlarmPro alp = (AlarmPro) intent.getExtras().get("alarm");

		if ("alarm_pro_killed".equals(intent.getAction())) {
			// The alarm has been killed, update the notification
			updateNotification(context,
					intent.getParcelableExtra(
							"intent.extra.alarm_pro"),
							intent.getIntExtra("alarm_killed_timeout", -1));

			AlarmPro alpKilled = intent.getParcelableExtra(
					"intent.extra.alarm_pro");
			// a repeating alarm stays scheduled for its next occurrence

			if (alpKilled != null && alpKilled.enabled && alpKilled.daysOfWeek.isRepeatSet() == true) {
				AlarmsPro.setNextAlert(context, alpKilled);
			} 
			
			return;
		} else if ("cancel_pro_snooze".equals(intent.getAction())) {
			if (alp != null) {
				AlarmsPro.disableAlert(context, alp);
				if (alp.enabled == true && alp.daysOfWeek.isRepeatSet() == true) {
					AlarmsPro.setNextAlert(context, alp);		
				}
			}

			return;
		} else {
			// rebuild the alarm from the raw parcel in the Intent
			Parcel out;
			// The firing alarm arrives as marshalled bytes; after unmarshall the read position
			// must go back to 0, otherwise CREATOR would start reading at the end of the data.
			byte bb[] = intent
			.getByteArrayExtra("intent.extra.alarm_pro_raw");
			AlarmPro alpRaw = null;
			if (bb != null) {
				out = Parcel.obtain();
				out.unmarshall(bb, 0, bb.length);
				out.setDataPosition(0);
				alpRaw = AlarmPro.CREATOR.createFromParcel(out);
				out.recycle();
			}

			// Without the raw bytes the broadcast is ignored: no wake lock, activity or
			// notification.
			if (alpRaw == null) {
				return;
			}	

			final long setTime = System.currentTimeMillis();

			// Acquired before the activity starts so the CPU stays awake through the hand-off; it
			// is not released in this method.
			AlertWakeLock.acquireCpuWakeLock(context);

			// Close dialogs and window shade
			Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.sendBroadcast(it);

			//propongo la windows alert

			Class c = WindowsAlert.class;
			KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			// A locked screen selects the full-screen alert activity; otherwise the regular one is
			// shown.
			boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
			if (locked)
				c = WindowsAlertFS.class;

			Intent fullScreenIntent = new Intent(context, c);
			fullScreenIntent.putExtra("intent.extra.alarm_pro", alpRaw);
			// NEW_TASK is needed because a receiver's Context is not an Activity.
			fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

			context.startActivity(fullScreenIntent);

			// The provider accepts updates only on row URIs, so the one-shot alarm is switched off
			// through its own id.
			if (alpRaw.daysOfWeek.isRepeatSet() == true) {
				AlarmsPro.setNextAlert(context, alpRaw);
			} else {
				// a one-shot alarm is disabled once it fires
				ContentResolver alarmcv = context.getContentResolver();
				ContentValues ustatus = new ContentValues(2);
				ustatus.put("enabled", false);
				Uri upd = ContentUris.withAppendedId(AlarmPro.Columns.CONTENT_URI,
						alpRaw.id);
				alarmcv.update(upd, ustatus, null, null);

				// this also reloads the widget's list
				AlarmsPro.initMyStatusBarIcon(context, true, 1);
			}

			// Intent to open WindowsAlert from the notification

			Intent matchintent = new Intent(context, WindowsAlert.class);
			matchintent.putExtra("intent.extra.alarm_pro", alpRaw);

			PendingIntent pending = null;
			// The alarm id as request code keeps a separate PendingIntent per alarm; API 21 and
			// later refresh its extras in place, older versions cancel and recreate it.
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				pending = PendingIntent.getActivity(context, alpRaw.id,
						matchintent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				pending = PendingIntent.getActivity(context, alpRaw.id,
						matchintent,
						PendingIntent.FLAG_CANCEL_CURRENT);				
			}
			
			NotificationCompat.Builder m_notificationBuilder = null;
			NotificationManager  m_notificationManager = null;
			
			String title = alpRaw.getLabelOrDefault(context);
			
			// Request code 0 is the same for every alarm, so with FLAG_UPDATE_CURRENT this
			// full-screen PendingIntent carries the extras of the latest alarm.
			PendingIntent pending3 = PendingIntent.getActivity(context, 0, fullScreenIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			// The package name serves as the notification channel id.
			m_notificationBuilder = 
					new NotificationCompat.Builder(context, context.getPackageName())
			.setSmallIcon(R.drawable.stat_notify_alarm)
			.setContentTitle(title)
			.setContentText(context.getString(R.string.alarm_notify_text))
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setCategory(NotificationCompat.CATEGORY_ALARM)
			.setContentIntent(pending)
			.setFullScreenIntent(pending3, true)
			.setWhen(alpRaw.time)
			;
			
			m_notificationManager = getNotificationManager(context);
			
			// Cancelling first removes any earlier notification posted under this alarm's id, such
			// as a silenced one, before the new one is shown.
			m_notificationManager.cancel(alpRaw.id);
			m_notificationManager.notify(alpRaw.id, m_notificationBuilder.build());
			
		}

	}

	private NotificationManager getNotificationManager(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		return notificationManager;
	}
	
	/**
	 * Replaces the alarm's notification with one that says it was silenced; tapping it opens
	 * SetAlarmPro for that alarm id and dismisses it.
	 */
	private void updateNotification(Context context,
			AlarmPro alp, int timeout) {

		NotificationManager nm = getNotificationManager(context);

		// A missing alarm extra leaves the notification unchanged.
		if (alp == null) {
			return;
		}

		Intent alarmIntent = new Intent(context, SetAlarmPro.class);

		alarmIntent.putExtra("alarm_id", alp.id);

		PendingIntent pending = null;
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			pending = PendingIntent.getActivity(context, alp.id, alarmIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pending = PendingIntent.getActivity(context, alp.id, alarmIntent, 
					PendingIntent.FLAG_CANCEL_CURRENT);
		}

		String title = alp.getLabelOrDefault(context);
		// timeout is -1 when the killed broadcast carried no "alarm_killed_timeout" extra, and
		// that value is formatted into the text.
		String ncontent = context.getString(R.string.alarm_alert_alert_silenced, timeout);
		
		NotificationCompat.Builder m_notificationBuilder = 
				new NotificationCompat.Builder(context, context.getPackageName())
		.setSmallIcon(R.drawable.stat_notify_alarm)
		.setContentTitle(title)
		.setContentText(ncontent)		
		.setContentIntent(pending)
		.setAutoCancel(true)
		.setPriority(NotificationCompat.PRIORITY_HIGH)
		.setCategory(NotificationCompat.CATEGORY_ALARM)
		.setWhen(alp.time)
		;
	
		nm.cancel(alp.id);
		nm.notify(alp.id, m_notificationBuilder.build());

	}
}
