package com.fennobex.svegliaparlanteprofree;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/** Creates the notification channel, named after the package, that the alarms post to. */
public class SvegliaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(getPackageName(),
					getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.createNotificationChannel(channel);
		}
	}
}
