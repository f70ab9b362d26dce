/*
 * End-to-end Robolectric test of the alarm widget. Two alarms are saved through AlarmsPro, then
 * SV_WidgetProvider.onUpdate runs against an AppWidgetManager whose updateAppWidget keeps the
 * RemoteViews instead of sending them. Those views are applied as a host would, and the list's
 * remote adapter intent is checked to target SV_UpdateWidgetService with the widget id. The test
 * then builds that service's factory, checks the text of both rows, and mounts the rows in a plain
 * adapter to check that tapping one opens SetAlarmPro for that alarm.
 */
package com.fennobex.svegliaparlanteprofree.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.fennobex.svegliaparlanteprofree.AlarmPro;
import com.fennobex.svegliaparlanteprofree.AlarmsPro;
import com.fennobex.svegliaparlanteprofree.R;
import com.fennobex.svegliaparlanteprofree.SetAlarmPro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Application ctx = RuntimeEnvironment.getApplication();

	/**
	 * Reads the text of one TextView in an applied row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheEnabledAlarmsAndARowTapOpensTheEditor() {
		AlarmPro gym = new AlarmPro();
		gym.hour = 7;
		gym.minutes = 5;
		gym.enabled = true;
		gym.label = "Gym";
		gym.daysOfWeek = new AlarmPro.DaysOfWeek(1);
		AlarmsPro.addAlarmAndEnableAlertIfNecessaire(ctx, gym);
		AlarmPro trip = new AlarmPro();
		trip.hour = 10;
		trip.enabled = true;
		// This alarm has a date and no repeat days; month 0 is expected to show as the first month
		// in the second row's days field.
		trip.year = 2040;
		trip.month = 0;
		trip.dayofmonth = 15;
		AlarmsPro.addAlarmAndEnableAlertIfNecessaire(ctx, trip);

		// the widget host's side: take the provider's views and show them
		final RemoteViews[] sent = new RemoteViews[1];
		// The id 7 passed here must come back as the EXTRA_APPWIDGET_ID of the service intent.
		new SV_WidgetProvider().onUpdate(ctx, new AppWidgetManager(ctx, null) {
			@Override
			public void updateAppWidget(int id, RemoteViews views) {
				// A one-slot array is used because the anonymous class can only write through a
				// final reference.
				sent[0] = views;
			}
		}, new int[] {7});
		// Applying the views inside an AppWidgetHostView makes the remote adapter become a
		// RemoteViewsAdapter whose service intent can be read.
		ListView list = (ListView) sent[0].apply(ctx, new AppWidgetHostView(ctx)).findViewById(R.id.alarms_list);
		Intent svc = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		assertEquals(SV_UpdateWidgetService.class.getName(), svc.getComponent().getClassName());
		assertEquals(7, svc.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		final RemoteViewsFactory factory = Robolectric.setupService(SV_UpdateWidgetService.class).onGetViewFactory(svc);
		// Called first, as a host does, before the count and rows are read.
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount()); // the two seeded alarms are off
		View row = factory.getViewAt(0).apply(ctx, list);
		assertEquals("7:05 AM", text(row, R.id.timeDisplay));
		assertEquals("Gym", text(row, R.id.label));
		// The expected text comes from the same DaysOfWeek formatting, so the test does not depend
		// on how day sets are spelled.
		assertEquals(gym.daysOfWeek.toString(ctx, false), text(row, R.id.daysOfWeek));
		assertEquals("15 Jan 2040", text(factory.getViewAt(1).apply(ctx, list), R.id.daysOfWeek));

		// the host fills the list from the factory as a collection (its service binding does not run here)
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return factory.getCount(); }
			public Object getItem(int p) { return null; }
			public long getItemId(int p) { return factory.getItemId(p); }
			public View getView(int p, View v, ViewGroup parent) {
				RemoteViews rv = factory.getViewAt(p);
				// Marks the row as a collection child, so its click intent is sent through the
				// list's item click.
				rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return rv.apply(parent.getContext(), parent);
			}
		});
		// Measuring and laying out the list creates its child rows, which the item click needs.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(ctx).getNextStartedActivity();
		assertEquals(SetAlarmPro.class.getName(), open.getComponent().getClassName());
		// trip.id is read after the alarm was saved, so it is the id the widget row carries.
		assertEquals(trip.id, open.getIntExtra("alarm_id", -1));
	}
}
