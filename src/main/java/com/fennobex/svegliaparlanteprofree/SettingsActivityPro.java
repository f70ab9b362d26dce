/*
 * Shows the app's settings from an XML resource and keeps three entries in step with the device
 * each time the screen resumes. On API 23 and later the silent-mode checkbox mirrors whether
 * notification policy access is granted; on older versions it is disabled. The snooze and time-out
 * lists show their chosen label as summary, and this activity listens to them so the summary
 * follows new choices. Tapping the silent-mode entry opens the system notification-access screen,
 * and tapping the backup entry opens Activity_BackupRestore.
 */
package com.fennobex.svegliaparlanteprofree;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

@SuppressWarnings("deprecation")
public class SettingsActivityPro extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	static final String KEY_VOLUME_BEHAVIOR = "volume_button_setting";

	static final String KEY_ALARM_SNOOZE = "snooze_duration";


	
	private static final int ALARM_STREAM_TYPE_BIT = 16;
	

	private Preference bckPref;


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// Kept so onPreferenceTreeClick can recognise the backup entry by identity instead of by
		// key.
		bckPref = findPreference("backup");

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only at creation, so coming back from the system
		// notification-access screen re-reads the granted state.
		refresh();
	}


	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The checkbox's own toggle is overridden by refresh on the next resume, which sets it
		// from the real access state; returning true stops the click going further.
		if (getResources().getString(R.string.PREF_ALARM_IN_SILENT_MODE).equals(preference.getKey())) {
			CheckBoxPreference chkPref = (CheckBoxPreference) preference;
			if (android.os.Build.VERSION.SDK_INT >= 23){
				Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
				startActivityForResult(intent, 0);
			}
			return true;
		}
		else if(preference == bckPref){

			Intent i = new Intent(SettingsActivityPro.this, Activity_BackupRestore.class);
			startActivity(i);
		}
      
		// The backup click also reaches here after its activity is started.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the snooze and time-out lists register this listener in refresh, so the cast holds;
        // findIndexOfValue gives -1 for a value not among the list's entry values, so newValue
        // must be one of them.
        ListPreference listPreference = (ListPreference) preference;
        int idx = listPreference.findIndexOfValue((String) newValue);
        listPreference.setSummary(
            listPreference.getEntries()[idx]);
        // Returning true accepts the change, so the new value is stored.
        return true;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "InlinedApi" })
	private void refresh() {
		// ***********  PREF-ALARM-IN-SILENT-MODE *************//
		CheckBoxPreference silentModePref = (CheckBoxPreference) findPreference(getResources().getString(R.string.PREF_ALARM_IN_SILENT_MODE));
		if (android.os.Build.VERSION.SDK_INT >= 23){
			NotificationManager notificationManager = (NotificationManager)
					getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager.isNotificationPolicyAccessGranted())
			{
				silentModePref.setChecked(true);
			}
			else {
				silentModePref.setChecked(false);
			}
		}
		else
		{
			silentModePref.setEnabled(false);
		}
		
        
		// ***********   KEY-ALARM-SNOOZE  **************//
        ListPreference prefSnooze =(ListPreference) findPreference(KEY_ALARM_SNOOZE);
        // getEntry gives the label of the currently stored value, so the summary shows it before
        // any change.
        prefSnooze.setSummary(prefSnooze.getEntry());
        prefSnooze.setOnPreferenceChangeListener(this);
      

        // ***********   PREF-ALARM-TIME-OUT-SECONDS  **************//
        ListPreference prefTimeOut =(ListPreference) findPreference(getResources().getString(R.string.pref_alarm_time_out_seconds));
        prefTimeOut.setSummary(prefTimeOut.getEntry());
        prefTimeOut.setOnPreferenceChangeListener(this);
	}


}
