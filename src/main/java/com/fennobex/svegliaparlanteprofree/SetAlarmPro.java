/*
 * Lets the user edit one alarm on a preference screen and stores each change as soon as it is
 * made. onCreate loads the alarm given by the alarm_id extra, or starts a blank one, and
 * updatePrefs copies it into the preferences and fields. saveAlarm later rebuilds a whole alarm
 * from those same preferences and fields. Sub-settings (spoken text, voice, sound, date, volume)
 * open other activities, and their results return through onActivityResult, which updates the
 * fields and saves again. Saves routed through saveAlarmAndEnableRevert enable the Revert button,
 * which restores the copy kept at start.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

/**
 * Activity to set alarm time, with an ad banner and a dialog asking for
 * the draw overlay permission on newer Android versions.
 */
public class SetAlarmPro extends PreferenceActivity
        implements TimePickerDialog.OnTimeSetListener,
        Preference.OnPreferenceChangeListener {

    private MenuItem mTestAlarmItem;

    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell which editor
     * screen returned; 301 is for the system overlay-permission screen.
     */
    private final static int REQUEST_CODE_TTS = 10;
    private final static int REQUEST_CODE_VOCAL = 11;
    private final static int REQUEST_CODE_AUDIORECORD = 12;
    private final static int REQUEST_CODE_SOUND = 13;
    private final static int REQUEST_CODE_TIMEDATE = 14;
    private final static int REQUEST_CODE_VOLUME = 15;
    private final static int REQUEST_MANAGE_OVERLAY_CODE = 301;

    /**
     * Speech volume, sent to the speech and volume screens and stored into the alarm's volumetts
     * by saveAlarm.
     */
    private int volumeTTS;

    /**
     * Static, so every instance shares it; onPreferenceChange posts its saves here so they run
     * after the preference has stored its new value.
     */
    private final static Handler sHandler = new Handler();

    private MyRepeatPreference mRepeatPref;
    private CheckBoxPreference mEnabledPref;
    private EditTextPreference mLabel;
    private Preference mTimePref;
    private Preference mTtsPreference, mVocalPreference;
    private Preference mSoundPreference;
    private Preference mTimeDatePreference;
    private Preference mVolumePreference;
    private CheckBoxPreference mVibratePref;
    private CheckBoxPreference mFadeInPref;

    /**
     * Each of the three date fields holds -1 when the alarm has no fixed date; updateDate and
     * popAlarmSetToast test for that.
     */
    int mDayofmonth;
    int mYear;
    int mMonth;
    /**
     * Row id of the alarm being edited, -1 until it has been stored for the first time.
     */
    private int mId;
    private int mHour;
    private int mMinutes;

    private float pitch, speed;
    private int repeatTts; // repeat tts count
    private boolean fadeinTts; // fade in tts

    private int sayTime; // how tts announce the time format.

    private boolean weather; // has weather status in alarm
    private String city; // city for weather lookup
    private int degree;

    private boolean vocalAudioRingtone = false;
    private boolean audiomsg = false;
    private String audiofilename = "";
    private String phrasetxt;
    /**
     * Set true for a new alarm until a time is picked; while true, onBackPressed skips its own
     * save.
     */
    private boolean mTimePickerCancelled;
    private Uri uriRingtone = null;
    /**
     * Set when a type 0 sound comes back with no URI; copied into the alarm by saveAlarm.
     */
    private boolean silent = false;
    private String pathmusicfile = "";
    private int ringtonetype = 0; // 0 ringtone uri 1 music from path file 2 random file from selected directory
    private boolean time_format_24 = true;

    // Used while this activity exists.
    private AlarmPro mOriginalAlarm;
    AdView mAdView;

    /**
     * Builds the screen in a fixed order: ad banner, preference hierarchy, listeners, then alarm
     * data, then buttons. updatePrefs writes to every preference, so all of them must be looked up
     * before it runs. An alarm_id that matches no stored alarm ends the activity before any button
     * is wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_alarm);

        mAdView = (AdView) findViewById(R.id.adView);
        // The banner becomes visible only once an ad has loaded, and is removed from the layout if
        // loading fails.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int error) {
                mAdView.setVisibility(View.GONE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        addPreferencesFromResource(R.xml.alarm_prefs);

        mLabel = (EditTextPreference) findPreference("label");
        // The summary always follows the typed text, but a save is triggered only when the text
        // differs. This runs before the preference stores the new value, so getText still returns
        // the old label. Returning true keeps the edit in both cases.
        mLabel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                String s = (String) newValue;
                preference.setSummary(s);
                if (s != null && !s.equals(mLabel.getText())) {
                    return SetAlarmPro.this
                            .onPreferenceChange(preference, newValue);
                }
                return true;
            }
        });
        mEnabledPref = (CheckBoxPreference) findPreference("enabled");
        mEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This listener runs before the checkbox changes, so an unchecked box here means
                // the alarm is being switched on; only then is the next ring time shown in a
                // toast.
                if (!mEnabledPref.isChecked()) {
                    popAlarmSetToast(SetAlarmPro.this, mHour, mMinutes, mRepeatPref.getDaysOfWeek(),
                            mYear, mMonth, mDayofmonth);
                }
                return SetAlarmPro.this
                        .onPreferenceChange(preference, newValue);
            }
        });
        mFadeInPref = (CheckBoxPreference) findPreference("fadein");
        mFadeInPref.setOnPreferenceChangeListener(this);

        mTimePref = findPreference("time");

        mVibratePref = (CheckBoxPreference) findPreference("vibrate");
        mVibratePref.setOnPreferenceChangeListener(this);

        mRepeatPref = (MyRepeatPreference) findPreference("setRepeat");
        mRepeatPref.setOnPreferenceChangeListener(this);

        mTtsPreference = findPreference("tts_preference");
        mVocalPreference = findPreference("vocal_preference");
        mSoundPreference = findPreference("sound_preference");
        mTimeDatePreference = findPreference("timedate_preference");
        mVolumePreference = findPreference("volume_preference");

        // An alarm_id of -1, or no extra at all, means a new blank alarm; otherwise the stored
        // alarm is read, and a missing one closes the screen.
        AlarmPro a;
        Intent i = getIntent();
        mId = i.getIntExtra("alarm_id", -1);

        if (mId == -1) {
            a = new AlarmPro();
        } else {
            a = AlarmsPro.getAlarm(getContentResolver(), mId);
            if (a == null) {
                finish();
                return;
            }
        }

        // Give the original alarm to our member variable.
        mOriginalAlarm = a;

        updatePrefs(a);
        getListView().setItemsCanFocus(true);

        Button b = (Button) findViewById(R.id.alarm_save);
        // From API 28 on, saving waits for permission to draw over other apps. Without it, a
        // dialog asks first, and both answers end in a save (see showMessageSINoOvrlay and the
        // overlay branch of onActivityResult). Older versions save and close at once.
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 28) {
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        showMessageSINoOvrlay(getString(R.string.allowoverlay));
                    } else {
                        saveAlarm();
                        finish();
                    }
                } else {
                    saveAlarm();
                    finish();
                }
            }
        });

        // Revert starts disabled and grey; saveAlarmAndEnableRevert turns it on after a save.
        b = (Button) findViewById(R.id.alarm_revert);
        b.setEnabled(false);
        b.setBackgroundColor(getResources().getColor(R.color.light_grey));
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The id is taken first because updatePrefs below overwrites mId with the original
                // alarm's id, while the copy already stored may have a different id that needs
                // deleting.
                int id = mId;

                updatePrefs(mOriginalAlarm);

                // If this was a new alarm, revert should delete it.
                if (mOriginalAlarm.id == -1) {
                    AlarmsPro.deleteAlarm(SetAlarmPro.this, id);
                } else {
                    // For an existing alarm, saveAlarm writes the restored preference values back
                    // over the stored alarm.
                    saveAlarm();
                }
                v.setEnabled(false);
                v.setBackgroundColor(getResources().getColor(R.color.light_grey));
            }
        });

        b = (Button) findViewById(R.id.alarm_delete);
        // A new alarm has nothing stored to delete, so its Delete button stays disabled and gets
        // no listener.
        if (mId == -1) {
            b.setEnabled(false);
            b.setBackgroundColor(getResources().getColor(R.color.light_grey));
        } else {
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteAlarm();
                }
            });
        }

        // Prevent showing popup "Alarm saved" at activity start
        if (mId == -1) {
            mTimePickerCancelled = true;
        }
    }


    /**
     * Shared listener for fade-in, vibrate and repeat, and the target that the label and enabled
     * listeners forward to. Any change other than to the enabled box also switches the alarm on.
     * The posted save reads the value the preference stores after true is returned here; for
     * example, unchecking vibrate is read by saveAlarm as false only after this method has
     * returned.
     */
    public boolean onPreferenceChange(final Preference p, Object newValue) {
        // Asynchronously save the alarm since this method can be called
        // multiple times when time or label is changed.
        sHandler.post(new Runnable() {
            public void run() {
                if (p != mEnabledPref) {
                    mEnabledPref.setChecked(true);

                }
                saveAlarmAndEnableRevert();
            }
        });

        // Make sure we return true, so we handle the case where multiple
        // calls are made to our preference change listener and we need to
        // handle the enable change.
        return true;
    }

    /**
     * Copies every field of a into the preferences and into the fields that saveAlarm reads back,
     * then refreshes the summaries for text, sound, time and date. It also sets mId, so calling it
     * with the original alarm makes later saves use that alarm's id. A null text leaves the
     * spoken-text summary as it was.
     */
    private void updatePrefs(AlarmPro a) {
        mId = a.id;
        mEnabledPref.setChecked(a.enabled);
        mLabel.setText(a.label);
        mLabel.setSummary(a.label);
        mHour = a.hour;
        mMinutes = a.minutes;
        mRepeatPref.setDaysOfWeek(a.daysOfWeek);
        mVibratePref.setChecked(a.vibrate);
        mFadeInPref.setChecked(a.fadein);
        phrasetxt = a.text;
        if (phrasetxt != null) {
            if (phrasetxt.length() > 0)
                mTtsPreference.setSummary(phrasetxt);
            else
                mTtsPreference.setSummary(getResources().getString(R.string.ttspreference_summary));
        }
        sayTime = a.saytime;
        repeatTts = a.repeattts;
        fadeinTts = a.ttsfadein;

        pitch = a.pitch;
        speed = a.speed;

        volumeTTS = a.volumetts;

        weather = a.weather;
        city = a.city;
        degree = a.degree;
        audiomsg = a.audiomsg;
        audiofilename = a.audiofilename;
        uriRingtone = a.alert;
        pathmusicfile = a.pathmusicfile;
        ringtonetype = a.ringtonetype;
        time_format_24 = a.time_format_24;
        silent = a.silent;
        mYear = a.year;
        mMonth = a.month;
        mDayofmonth = a.dayofmonth;

        // The sound summary depends on ringtonetype: 0 shows the ringtone's title, or the silent
        // text when there is no URI; 1 shows the file name; 2 shows the random-music text. If no
        // Ringtone can be made from the URI, the summary is left unchanged.
        if (a.ringtonetype == 0) {
            if (uriRingtone != null) {
                uriRingtone.toString();
                String title = null;
                Ringtone ringt = RingtoneManager.getRingtone(getBaseContext(), uriRingtone);
                if (ringt != null) {
                    title = ringt.getTitle(getBaseContext());
                    mSoundPreference.setSummary(title);
                }
            } else {
                mSoundPreference.setSummary(getString(R.string.silent_alarm_summary));
            }
        } else {
            if (a.ringtonetype == 1) {
                // The file name is the last path segment: "/sdcard/Music/song.mp3" splits into
                // ["", "sdcard", "Music", "song.mp3"] and shows "song.mp3".
                String[] tmparr = pathmusicfile.split("/");
                int dim = tmparr.length;
                String titleSong = tmparr[dim - 1];
                mSoundPreference.setSummary(titleSong);
            } else {
                if (a.ringtonetype == 2) {
                    mSoundPreference.setSummary(getString(R.string.randommusicfile));
                }
            }
        }

        updateTime();
        updateDate();
    }


    /**
     * Each editor preference starts its own screen with the current values as extras and a request
     * code; results come back in onActivityResult. The time check stands apart from the else
     * chain, so a time click opens the picker and then passes through the other tests without a
     * match.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mTimePref) {
            showTimePicker();
        }
        if (preference == mTtsPreference) {
            Intent inttts = new Intent(this, TTSPreferencePro.class);
            inttts.putExtra("phrasetxt", phrasetxt);
            inttts.putExtra("saytime", sayTime);
            inttts.putExtra("fadeintts", fadeinTts);
            inttts.putExtra("repeattts", repeatTts);
            inttts.putExtra("weather", weather);
            inttts.putExtra("city", city);
            inttts.putExtra("degree", degree);
            inttts.putExtra("audiomsg", audiomsg);
            inttts.putExtra("audiofilename", audiofilename);
            inttts.putExtra("volume", volumeTTS);
            // The label text can be null, so an empty string is sent instead.
            if (mLabel.getText() != null)
                inttts.putExtra("label", mLabel.getText().toString());
            else inttts.putExtra("label", "");

            startActivityForResult(inttts, REQUEST_CODE_TTS);
        } else {
            if (preference == mVocalPreference) {
                Intent intvocal = new Intent(this, VocalParameterPrefPro.class);
                intvocal.putExtra("phrasetxt", phrasetxt);
                intvocal.putExtra("volume", volumeTTS);
                intvocal.putExtra("pitch", pitch);
                intvocal.putExtra("speed", speed);
                startActivityForResult(intvocal, REQUEST_CODE_VOCAL);
            } else {
                if (preference == mSoundPreference) {
                    Intent intentsound = new Intent(this, MusicOrRingtonePref.class);
                    intentsound.putExtra("filename", pathmusicfile);
                    intentsound.putExtra("type", ringtonetype);
                    intentsound.putExtra("uri", uriRingtone);
                    startActivityForResult(intentsound, REQUEST_CODE_SOUND);
                } else {
                    if (preference == mTimeDatePreference) {
                        Intent inttimedate = new Intent(this, TimeDatePreference.class);
                        inttimedate.putExtra("year", mYear);
                        inttimedate.putExtra("month", mMonth);
                        inttimedate.putExtra("dayofmonth", mDayofmonth);
                        startActivityForResult(inttimedate, REQUEST_CODE_TIMEDATE);
                    } else {
                        if (preference == mVolumePreference) {
                            Intent intentvolume = new Intent(this, VolumePrefPro.class);
                            // With no ringtone chosen, the volume screen gets the system default
                            // alarm sound URI; uriRingtone itself stays null.
                            if (uriRingtone == null)
                                intentvolume.putExtra("uri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                            else
                                intentvolume.putExtra("uri", uriRingtone);

                            intentvolume.putExtra("volume", volumeTTS);
                            startActivityForResult(intentvolume, REQUEST_CODE_VOLUME);
                        }
                    }
                }
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * An existing alarm, or a new one whose time has been picked, is saved before leaving; a new
     * alarm with no picked time leaves without this save.
     */
    @Override
    public void onBackPressed() {
        if (!mTimePickerCancelled) {
            saveAlarm();
            finish();
        }
        super.onBackPressed();
    }

    /**
     * The picker opens on the current hour and minutes and follows the device's 12/24-hour
     * setting; this activity is its listener, so onTimeSet receives the result.
     */
    private void showTimePicker() {
        TimePickerDialog timePick = new TimePickerDialog(this, this, mHour, mMinutes,
                DateFormat.is24HourFormat(this));
        timePick.show();
    }

    /**
     * Picking a time clears mTimePickerCancelled so Back will save, switches the alarm on, and
     * saves. It then shows how long until the alarm rings, using the time the save returned.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mTimePickerCancelled = false;

        mHour = hourOfDay;
        mMinutes = minute;
        updateTime();
        // If the time has been changed, enable the alarm.
        mEnabledPref.setChecked(true);

        long time = saveAlarmAndEnableRevert();
        popAlarmSetToast(SetAlarmPro.this, time);
    }

    /**
     * The summary is built from hour, minutes and repeat days, so it must be refreshed whenever
     * any of them changes.
     */
    private void updateTime() {
        mTimePref.setSummary(AlarmsPro.formatTime(this, mHour, mMinutes,
                mRepeatPref.getDaysOfWeek()));
    }

    /**
     * Saves made in response to edits go through here, so the Revert button is enabled and
     * coloured once anything has been stored; it returns saveAlarm's time unchanged.
     */
    private long saveAlarmAndEnableRevert() {
        Button b = ((Button) findViewById(R.id.alarm_revert));
        b.setEnabled(true);
        b.setBackgroundColor(getResources().getColor(R.color.android_blue_2));
        return saveAlarm();
    }


    /**
     * Asks whether to grant drawing over other apps. No saves and closes without the permission.
     * Yes opens the system overlay settings for this package, and the save then happens when that
     * screen returns in onActivityResult.
     */
    private void showMessageSINoOvrlay(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(SetAlarmPro.this)
                .setMessage(message)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveAlarm();
                        finish();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, REQUEST_MANAGE_OVERLAY_CODE);
                    }
                })
                .setTitle(getString(R.string.attenzione))
                .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                .create();

        alertDialog.show();
    }

    /**
     * Builds a new alarm from the current preferences and fields on every call, so any value not
     * copied here is not stored. An id of -1 takes the add path, and mId is then read back from
     * alarm.id so that later saves take the update path. The returned time comes from AlarmsPro
     * and is passed to the toast by onTimeSet.
     */
    private long saveAlarm() {
        final AlarmPro alarm = new AlarmPro();
        alarm.id = mId;
        alarm.enabled = mEnabledPref.isChecked();
        alarm.hour = mHour;
        alarm.minutes = mMinutes;
        alarm.daysOfWeek = mRepeatPref.getDaysOfWeek();
        alarm.vibrate = mVibratePref.isChecked();
        alarm.label = mLabel.getText();
        alarm.alert = uriRingtone;
        alarm.text = phrasetxt;
        alarm.fadein = mFadeInPref.isChecked();
        alarm.volumetts = volumeTTS;
        alarm.ttsfadein = fadeinTts;
        alarm.saytime = sayTime;
        alarm.repeattts = repeatTts;
        alarm.silent = silent;
        alarm.pitch = pitch;
        alarm.speed = speed;
        alarm.weather = weather;
        alarm.city = city;
        alarm.degree = degree;
        alarm.audiomsg = audiomsg;
        alarm.audiofilename = audiofilename;
        alarm.pathmusicfile = pathmusicfile;
        alarm.ringtonetype = ringtonetype;
        alarm.time_format_24 = time_format_24;
        alarm.year = mYear;
        alarm.month = mMonth;
        alarm.dayofmonth = mDayofmonth;


        long time;
        if (alarm.id == -1) {
            time = AlarmsPro.addAlarmAndEnableAlertIfNecessaire(this, alarm);
            // Update the alarm id.
            mId = alarm.id;
        } else {
            time = AlarmsPro.updateAlarmAndEnableAlertIfNecessaire(this, alarm);
        }
        return time;
    }

    /**
     * Deletion happens only after the user confirms; cancel just closes the dialog and keeps the
     * screen open.
     */
    private void deleteAlarm() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_alarm))
                .setMessage(getString(R.string.delete_alarm_confirm))
                .setPositiveButton(android.R.string.ok,
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                AlarmsPro.deleteAlarm(SetAlarmPro.this, mId);
                                finish();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * When all three date parts are -1 there is no fixed date, so the ring time comes from time
     * and repeat days alone; otherwise the date is passed too. Either way, the result is shown
     * through the millisecond overload.
     */
    static void popAlarmSetToast(Context context, int hour, int minute,
                                 AlarmPro.DaysOfWeek daysOfWeek, int year, int month, int dayOfMonth) {
        if (year == -1 && month == -1 && dayOfMonth == -1) {
            popAlarmSetToast(context,
                    AlarmsPro.calculateAlarm(hour, minute, daysOfWeek).getTimeInMillis());
        } else {
            popAlarmSetToast(context,
                    AlarmsPro.calculateAlarm(hour, minute, daysOfWeek, year, month, dayOfMonth).getTimeInMillis());
        }
    }

    /**
     * A negative time gets the data_antecedente message instead of a countdown. The toast is
     * handed to ToastMaster before it is shown.
     */
    private static void popAlarmSetToast(Context context, long timeInMillis) {
        String toastText;
        if (timeInMillis < 0) {
            toastText = context.getString(R.string.data_antecedente);
        } else {
            toastText = formatToast(context, timeInMillis);
        }
        Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
        ToastMaster.setToast(toast);
        toast.show();
    }

    /**
     * Splits the time left into days, hours and minutes, then picks an alarm_set format with a bit
     * mask: 1 for days, 2 for hours, 4 for minutes. For 25 h 1 min left, delta is 90,060,000 ms:
     * hours = 25, minutes = 1501 % 60 = 1, days = 1, hours becomes 1, so index = 7. Seconds are
     * dropped by integer division, and under a minute left gives index 0.
     */
    static String formatToast(Context context, long timeInMillis) {
        long delta = timeInMillis - System.currentTimeMillis();
        long hours = delta / (1000 * 60 * 60);
        long minutes = delta / (1000 * 60) % 60;
        long days = hours / 24;
        hours = hours % 24;

        // Each part becomes an empty string at 0, the singular resource at 1, and the plural
        // resource with the number otherwise.
        String daySeq = (days == 0) ? "" :
                (days == 1) ? context.getString(R.string.day) :
                        context.getString(R.string.days, Long.toString(days));

        String minSeq = (minutes == 0) ? "" :
                (minutes == 1) ? context.getString(R.string.minute) :
                        context.getString(R.string.minutes, Long.toString(minutes));

        String hourSeq = (hours == 0) ? "" :
                (hours == 1) ? context.getString(R.string.hour) :
                        context.getString(R.string.hours, Long.toString(hours));

        boolean dispDays = days > 0;
        boolean dispHour = hours > 0;
        boolean dispMinute = minutes > 0;

        int index = (dispDays ? 1 : 0) |
                (dispHour ? 2 : 0) |
                (dispMinute ? 4 : 0);

        // Indexes 0 to 7 are read, so the array needs eight formats, each taking the day, hour and
        // minute strings in that order.
        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        return String.format(formats[index], daySeq, hourSeq, minSeq);
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Reads back the values an editor screen returned, refreshes that setting's summary and saves.
     * A null intent, as when the screen is left with Back, changes nothing. The overlay-permission
     * return saves and closes whatever the resultCode; unknown codes go to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_TTS) {
            if (intent != null) {
                Bundle b = intent.getExtras();
                phrasetxt = (String) b.get("phrasetxt");
                if (phrasetxt != null) {
                    if (phrasetxt.length() > 0)
                        mTtsPreference.setSummary(phrasetxt);
                    else
                        mTtsPreference.setSummary(getResources().getString(R.string.ttspreference_summary));
                }
                sayTime = (Integer) b.get("saytime");
                fadeinTts = (Boolean) b.get("fadeintts");
                repeatTts = (Integer) b.get("repeattts");
                // Weather, city and degree are not read from the result; they are set to these
                // fixed values on every return from the speech screen.
                weather = false;
                city = "";
                degree = 1;
                vocalAudioRingtone = b.getBoolean("vocalAudioR");
                phrasetxt = (String) b.get("phrasetxt");
                audiomsg = b.getBoolean("audiomsg");
                audiofilename = b.getString("audiofilename");
                saveAlarmAndEnableRevert();
            }
        } else {
            if (requestCode == REQUEST_CODE_VOCAL) {
                if (intent != null) {
                    Bundle b = intent.getExtras();
                    pitch = (Float) b.get("pitch");
                    speed = (Float) b.get("speed");
                    saveAlarmAndEnableRevert();
                }
            } else {
                if (requestCode == REQUEST_CODE_VOLUME) {
                    if (intent != null) {
                        Bundle b = intent.getExtras();
                        volumeTTS = (Integer) b.get("volume");
                        saveAlarmAndEnableRevert();
                    }
                } else {
                    // A returned date also switches the alarm on. The fields are set before saving
                    // so that the save, the summary and the toast all use the new date. With no
                    // extras, the enable, save and toast still happen with the old date.
                    if (requestCode == REQUEST_CODE_TIMEDATE) {
                        if (intent != null) {
                            Bundle b = intent.getExtras();
                            if (b != null) {
                                mYear = (Integer) b.get("year");
                                mMonth = (Integer) b.get("month");
                                mDayofmonth = (Integer) b.get("dayofmonth");
                            }
                            mEnabledPref.setChecked(true);
                            saveAlarmAndEnableRevert();
                            updateDate();
                            popAlarmSetToast(SetAlarmPro.this, mHour, mMinutes, mRepeatPref.getDaysOfWeek(),
                                    mYear, mMonth, mDayofmonth);
                        }
                    } else {
                        if (requestCode == REQUEST_CODE_SOUND) {
                            if (intent != null) {
                                Bundle b = intent.getExtras();
                                // ringtonetype is taken from the result first; which other fields
                                // change depends on it.
                                int typeSound = b.getInt("type");
                                ringtonetype = typeSound;
                                // Types 1 and 2 keep the old ringtone URI and only replace the
                                // file path (type 2: the folder).
                                if (ringtonetype == 1) {
                                    pathmusicfile = b.getString("filename");
                                    String title = null;
                                    String[] tmparr = pathmusicfile.split("/");
                                    int dim = tmparr.length;
                                    title = tmparr[dim - 1];
                                    mSoundPreference.setSummary(title);
                                    silent = false;
                                } else {
                                    if (typeSound == 0) {
                                        // For type 0 the URI is always replaced, even by null;
                                        // silent is cleared only when a title could be read.
                                        uriRingtone = (Uri) b.get("uri");
                                        if (uriRingtone != null) {
                                            uriRingtone.toString();
                                            String title = null;
                                            Ringtone ringt = RingtoneManager.getRingtone(getBaseContext(), uriRingtone);
                                            if (ringt != null) {
                                                title = ringt.getTitle(getBaseContext());
                                                mSoundPreference.setSummary(title);
                                                silent = false;
                                            }
                                        } else {
                                            // A null URI for type 0 marks the alarm silent.
                                            mSoundPreference.setSummary(getString(R.string.silent_alarm_summary));
                                            silent = true;
                                        }
                                    } else {
                                        // Any other type stores the returned filename, which is
                                        // the folder for type 2, and shows the random-music
                                        // summary.
                                        pathmusicfile = b.getString("filename");
                                        mSoundPreference.setSummary(getString(R.string.randommusicfile));
                                        silent = false;
                                    }
                                }
                                saveAlarmAndEnableRevert();
                            }
                        } else if (requestCode == REQUEST_MANAGE_OVERLAY_CODE) {
                            saveAlarm();
                            finish();
                        } else  super.onActivityResult(requestCode, resultCode, intent);
                    }
                }
            }
        }
    }


    /**
     * The date summary appears only when all three parts are set; if any is -1, the no-date text
     * is shown. Calendar reads MONTH as zero-based, so an mMonth of 0 is shown as January.
     */
    private void updateDate() {
        String dateSummary;
        if (mYear != -1 && mDayofmonth != -1 && mMonth != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, mYear);
            calendar.set(Calendar.MONTH, mMonth);
            calendar.set(Calendar.DATE, mDayofmonth);
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(getBaseContext());
            dateSummary = dateFormat.format(calendar.getTime());
            mTimeDatePreference.setSummary(dateSummary);
        } else {
            mTimeDatePreference.setSummary(getString(R.string.nodate));
        }
    }

    /**
     * The ad view follows the activity lifecycle: paused before the activity pauses, resumed after
     * it resumes, and destroyed before the activity is.
     */
    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

}
