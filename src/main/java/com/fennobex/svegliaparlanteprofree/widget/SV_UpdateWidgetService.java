/*
 * Supplies the rows of an app widget's alarm list. The service gives the widget host a factory
 * built from the application context and the widget id in the intent. The host calls
 * onDataSetChanged to copy every row of the filtered alarms cursor into an in-memory list. It then
 * calls getCount and getViewAt to build one row per alarm, with time, label, date and repeat days,
 * plus a fill-in intent that carries the alarm id for the row's click.
 */
package com.fennobex.svegliaparlanteprofree.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fennobex.svegliaparlanteprofree.AlarmPro;
import com.fennobex.svegliaparlanteprofree.AlarmsPro;
import com.fennobex.svegliaparlanteprofree.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SV_UpdateWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps the application context, not the service, for package names,
        // formatting and the content resolver.
        return(new TK_ListViewsFactory(this.getApplicationContext(), intent));
    }

    /**
     * The product is computed in int arithmetic before widening to long: 604,800,000 fits below
     * Integer.MAX_VALUE, but a larger factor, such as 30 days, would overflow before the widening.
     */
    private static final long SEARCH_DURATION = 1000 * 60 * 60 * 24 * 7; // 1 week
    static final int MAX_DAYS = 7;
    
    /**
     * RemoteViewsFactory to provide data for the ListView in the widget
     */
    public static class TK_ListViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private Context ctxt = null;
        /**
         * The list is replaced on every reload and read by getCount and getViewAt; it only holds
         * AlarmPro copies, not cursor rows.
         */
        List<AlarmPro> list = new ArrayList<AlarmPro>();
        private Cursor mCursor;
        private int mAppWidgetId;
        
        /**
         * This constructor leaves ctxt null, and getViewAt, getLoadingView and onDataSetChanged
         * all dereference it.
         */
        public TK_ListViewsFactory() {
            super();
        }

        public TK_ListViewsFactory(Context ctxt, Intent intent) {
            this.ctxt = ctxt;
            // If the intent has no widget id, the id falls back to INVALID_APPWIDGET_ID.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDestroy() {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        // number of alarms shown in the list
        @Override
        public int getCount() {
            if(list == null)
                return 0;
            if(list.isEmpty() == true)
                return 0;
            return list.size();
        }

        // pass the data across to the view, mapping it to the alarm row items
        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(ctxt.getPackageName(),R.layout.widget_event_list_item);
            
            // With no alarms, the row shows a placeholder text, and its click carries only the
            // EXTRA_WORD extra.
            if(list.isEmpty() == true) {
                rv.setTextViewText(R.id.label, "Lista nulla");
                
                final Intent fillInIntent = new Intent();

                final Bundle extras = new Bundle();
                extras.putString(SV_WidgetProvider.EXTRA_WORD, "Lista Nulla");
                fillInIntent.putExtras(extras);

                rv.setOnClickFillInIntent(R.id.list_row, fillInIntent);
            } else {
                // A position past the end of the list, which can happen if the list shrank between
                // getCount and this call, returns the row layout unfilled.
                if(list.size() > position) {
                    AlarmPro alarm = list.get(position);
                    
        			// Only the time of this calendar is used: today's date with the alarm's hour
        			// and minute, for example 7 and 30, is formatted by AlarmsPro.formatTime.
        			Calendar clock = Calendar.getInstance();
        			clock.set(Calendar.HOUR_OF_DAY, alarm.hour);
        			clock.set(Calendar.MINUTE, alarm.minutes);

        	        rv.setTextViewText(R.id.timeDisplay, AlarmsPro.formatTime(ctxt, clock));
        	        rv.setViewVisibility(R.id.timeDisplay, View.VISIBLE);
        	        
                    rv.setTextViewText(R.id.label, alarm.label);
                    
        	        // The title view is made visible only for a non-empty label; otherwise it
        	        // keeps the layout's default visibility.
        	        if((alarm.label != null) && (alarm.label.length() > 0)) {
                        rv.setViewVisibility(android.R.id.title, View.VISIBLE);
                    }
        	        
        	        final String cDOW = alarm.daysOfWeek.toString(ctxt, false);
        	        if((cDOW != null) && (cDOW.length() != 0)) {
        		        // A value of -1 in any date field means no one-off date. Calendar.MONTH is
        		        // zero-based, so month 0 with day 5 prints as "05 Jan" followed by the
        		        // year.
        		        if((alarm.year != -1) && (alarm.month != -1) && (alarm.dayofmonth != -1)) {
        					Calendar calendar = Calendar.getInstance();
        					calendar.set(Calendar.YEAR, alarm.year);
        					calendar.set(Calendar.MONTH, alarm.month);
        					calendar.set(Calendar.DAY_OF_MONTH, alarm.dayofmonth);
        					DateFormat.getDateFormat(ctxt);
        		    	    final String d = (String) android.text.format.DateFormat.format("dd MMM yyyy",calendar);
        			        // With both a date and repeat days, the text reads "date - days".
        			        rv.setTextViewText(R.id.daysOfWeek, (((cDOW != null) && (cDOW.length() > 0))? d+" - "+cDOW : d));
        		        } else { 
        		        	rv.setTextViewText(R.id.daysOfWeek, cDOW);
        		        }
        		        
        		        rv.setViewVisibility(R.id.daysOfWeek, View.VISIBLE);
        	        } else if((alarm.year != -1) && (alarm.month != -1) && (alarm.dayofmonth != -1)) {
    					Calendar calendar = Calendar.getInstance();
    					calendar.set(Calendar.YEAR, alarm.year);
    					calendar.set(Calendar.MONTH, alarm.month);
    					calendar.set(Calendar.DAY_OF_MONTH, alarm.dayofmonth);
    					DateFormat.getDateFormat(ctxt);
    		    	    final String dmY = (String) android.text.format.DateFormat.format("dd MMM yyyy",calendar);
        		    	rv.setTextViewText(R.id.daysOfWeek, (((cDOW != null) && (cDOW.length() > 0))? dmY+" - "+cDOW : dmY));
        		        rv.setViewVisibility(R.id.daysOfWeek, View.VISIBLE);
    		    	} else { 
    		        	// With neither a date nor repeat days, the text is cleared, and the view's
    		        	// visibility stays as the layout sets it.
    		        	rv.setTextViewText(R.id.daysOfWeek, "");
    		        }
        	        
        	        final Intent fillInIntent = new Intent();
        	        // The alarm id is merged into the row's click intent by
        	        // setOnClickFillInIntent.
        	        fillInIntent.putExtra("alarm_id", alarm.id);
        		
        			rv.setOnClickFillInIntent(R.id.list_row, fillInIntent);
                }
            }
            return(rv);
        }
  
        // triggered when the widget's data set is notified as changed
        @Override
        public void onDataSetChanged() 
        {
            // reload the alarm list from the filtered alarms cursor
            if (mCursor != null)
            {
            	mCursor.close();
            }
            
            // The old cursor is closed before a new query, and the list is replaced rather than
            // appended to, so a reload never duplicates alarms.
            list.clear();
        	mCursor = AlarmsPro.getFilteredAlarmsCursor(ctxt.getContentResolver());
            list = new ArrayList<AlarmPro>();
            if(mCursor != null) {
    			if (mCursor.moveToFirst()) {
    				do{
    			    	// Each cursor row is copied into an AlarmPro, so the cursor can be closed
    			    	// right after the loop.
    			    	AlarmPro alarm = new AlarmPro(mCursor);
    			    	list.add(alarm);
    				}while(mCursor.moveToNext());
    			}
    			if(mCursor != null) {
    				mCursor.close();
    			}
            }    
        }
  
        // return the number of different row views used for the list items
        @Override
        public int getViewTypeCount() {
            // The host sizes its view pools by this count; every row here uses
            // widget_event_list_item.
            return 2;
        }
  
        // loading placeholder
        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(ctxt.getPackageName(),R.layout.appwidget_loading);
        }
  
        // the item id is its position in the list
        @Override
        public long getItemId(int position) {
            // Ids are only positions, so they change when alarms are added or removed.
            return(position);
        }
  
        // positions are not stable ids: a changed list moves alarms to other positions
        @Override
        public boolean hasStableIds() {
            return(false);
        }
    }
}
