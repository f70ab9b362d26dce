package com.fennobex.svegliaparlanteprofree.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.fennobex.svegliaparlanteprofree.R;
import com.fennobex.svegliaparlanteprofree.SetAlarmPro;

/**
 * Home-screen widget: a list of the enabled alarms, served by SV_UpdateWidgetService. Tapping a
 * row opens SetAlarmPro; the row's fill-in intent adds its "alarm_id" to the template below.
 */
public class SV_WidgetProvider extends AppWidgetProvider {

	/** Extra of the fill-in intent of the row shown when there is no alarm. */
	public static final String EXTRA_WORD = "com.fennobex.svegliaparlanteprofree.widget.WORD";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent svcIntent = new Intent(context, SV_UpdateWidgetService.class);
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The data makes each widget's intent distinct, so each gets its own factory.
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.sv_widget);
			widget.setRemoteAdapter(R.id.alarms_list, svcIntent);

			Intent clickIntent = new Intent(context, SetAlarmPro.class);
			PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			widget.setPendingIntentTemplate(R.id.alarms_list, clickPI);

			appWidgetManager.updateAppWidget(appWidgetId, widget);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
