/*
 * Runs a full-screen alarm alert over the lock screen that announces one or more alarms aloud and
 * lets the user snooze or dismiss them by button, hardware key or shaking the phone. The launching
 * intent supplies the first AlarmPro, and later intents append more to listAlarms and idList,
 * which the title list, snooze and dismiss all share. Once the text-to-speech engine reports ready
 * in onInit, playback starts: an optional recorded message plays first, then sayVocalMessage
 * speaks each queued alarm in turn, and onUtteranceCompleted drives repeats, a step-by-step volume
 * fade-in or a hand-off to the PLAY_ALARM service. Snooze and dismiss set alarmKilled to stop that
 * chain, stop the alert services and finish, and onStop restores the music volume saved at
 * creation.
 */
package com.fennobex.svegliaparlanteprofree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Mostra un Alert Screen a tutto schermo per l'attivazione di una sveglia
 */
public class WindowsAlertFS extends Activity implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener, SensorListener {

    /**
     * Intent extra; when true, onCreate skips the flags that turn the screen on and keep it on.
     */
    protected static final String SCREEN_OFF = "screen_off";
    /**
     * Snooze length in minutes, kept as a string to match the stored preference; snooze() parses
     * it, so "10" becomes 600000 ms.
     */
    public static final String DEFAULT_SNOOZE = "10";
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_TTS_ERROR = 1 ;
    /**
     * Whether sound plays while the ringer is silent or vibrate; onInit reloads it from
     * preferences before any playback.
     */
    private static boolean AUDIO_IF_SILENT = true;

    /**
     * Compared with the scaled speed computed in onSensorChanged; see the worked example there.
     */
    private static final int SHAKE_THRESHOLD = 800;

    /** Costante per le impostazioni di sistema */
    private static final String DEFAULT_VOLUME_BEHAVIOR = "2";

    /** Controllo preferenze */
    private int mVolumeBehavior;

    /** Impostazione attuale al momento della sveglia **/
    protected AlarmPro mAlarm;

    /**
     * Adapter for the alert list: each row shows one queued alarm's label, or stays blank when the
     * label is null or empty.
     */
    public class AlarmProArrayAdapter extends ArrayAdapter<AlarmPro> {
        private LayoutInflater mInflater;

        public AlarmProArrayAdapter(Context context, ArrayList<AlarmPro> objects) {
            super (context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(
                             Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            AlarmPro item = getItem(position);

            // Reuses a recycled row when the ListView hands one in, inflating only when none is
            // available.
            if (convertView == null) {
                view = mInflater.inflate(
                           R.layout.alarm_alert_list_item, parent, false);
            } else {
                view = convertView;
            }

            TextView title  = (TextView) view.findViewById(R.id.title);

            if (item.label != null) {
                if (item.label.length() > 0) {
                    title.setText(item.label);
                } else {
                    title.setText("");
                }
            } else {
                title.setText("");
            }

            return view;
        }
    }

    /**
     * Alarms shown on this screen in arrival order; index 0 is the one from the launching intent,
     * and sayVocalMessage walks the list by currentID.
     */
    ArrayList<AlarmPro> listAlarms = new ArrayList() ;
    AlarmProArrayAdapter arrayAdap = null;
    /**
     * Ids matching listAlarms, used by dismiss to cancel each alarm's notification.
     */
    List<Integer> idList = new ArrayList();
    private ListView listTitles;
    SensorManager mSensorEventManager ;
    boolean TTS = false ;	
    /**
     * Set by snooze and dismiss; once true, onUtteranceCompleted starts no further speech.
     */
    boolean alarmKilled = false ;
    private SensorManager sensorMgr;
    /**
     * Time of the previous accelerometer sample that was taken; -1 marks that none has been taken
     * yet.
     */
    private long lastUpdate = -1;
    private float last_x, last_y, last_z;
    private float x, y, z;
    private TextToSpeech mTts;
    private AudioManager audioManager;
    /**
     * Music stream volume at creation, written back in onStop because speak and playAudioMsg
     * change the system stream volume.
     */
    private int amStreamMusicVol = 10;
    /**
     * Text of the last message built by sayVocalMessage; repeats speak it again.
     */
    private String tts = "";
    /**
     * Passes completed over the whole alarm list, counted in onUtteranceCompleted.
     */
    private int repeat = 0 ;
    /**
     * Current fade-in volume step, raised by one per pass when the repeat count is zero.
     */
    private int volume_fadein = 1;
    /**
     * Upper bound for the fade-in; onCreate replaces it with the music stream's real maximum.
     */
    private int volume_max = 15;
    private boolean weatherToSay = true ;
    private boolean weatherSpeaking = false ;
    private String weatherText = "";
    private boolean connected = false;
    
    private MediaPlayer mPlayer = null;

    /**
     * True until the first spoken message starts; playAudioMsg uses it to choose between starting
     * the list and repeating tts.
     */
    boolean firstplayaudio = true;

    private int flagSD ;
    /**
     * Last call state read by isCallActive.
     */
    static int  telephonyState;
    
    //AlarmPro currently spoken
    AlarmPro currentAlarm = null;

    /**
     * Index into listAlarms of the alarm being spoken; starts at -1 so the first sayVocalMessage
     * call moves it to 0.
     */
    int currentID = -1;

    /**
     * Broadcast receiver per controllo l'evento di ALARM_SNOOZE o ALARM_DISMISS
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
	    // Snooze and dismiss actions mirror the on-screen buttons; the remaining registered
	    // action, alarm_pro_killed, closes the screen only when the killed alarm has the same id
	    // as mAlarm, via dismiss(true), which leaves notifications and services alone.
	    String action = intent.getAction();

            if (action.equals("com.fennobex.svegliaparlanteprofree.ALARM_SNOOZE")) {
                snooze();
            } else if (action.equals("com.fennobex.svegliaparlanteprofree.ALARM_DISMISS")) {
                dismiss(false);
            } else {
                AlarmPro newalarm = intent.getParcelableExtra("intent.extra.alarm_pro");
                if (newalarm != null && mAlarm.id == newalarm.id) {
                    dismiss(true);
                }
            }
        }
    };

    /**
     * Reads the alarm, sets up the window and layout, registers the receiver, and starts the TTS
     * engine and the shake sensor; speech itself waits for onInit.
     */
    @Override
    protected void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

        Intent mIntent = getIntent();
	// The class loader is set before reading the extra so the system can find the AlarmPro class
	// when unparcelling it.
	mIntent.setExtrasClassLoader(AlarmPro.class.getClassLoader());
	mAlarm = mIntent.getParcelableExtra("intent.extra.alarm_pro");
        listAlarms.clear();
		// The first alarm also goes into idList so dismiss cancels its notification.
		listAlarms.add(mAlarm);
		idList.add(mAlarm.id);

        // Get the volume/camera button behavior setting
        final String vol =
                PreferenceManager.getDefaultSharedPreferences(this)
                .getString("volume_button_setting",
                           DEFAULT_VOLUME_BEHAVIOR);
        // 1 means the keys snooze, 2 means they dismiss, anything else does nothing; see
        // dispatchKeyEvent.
        mVolumeBehavior = Integer.parseInt(vol);

        // Must run before setContentView, which updateLayout calls further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Show the alert over the keyguard.
        final Window win = getWindow();
        // Applied whatever the SCREEN_OFF extra says, so the alert always appears over the lock
        // screen.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Turn the screen on and keep it on, unless the screen was off.
        if (!getIntent().getBooleanExtra(SCREEN_OFF, false)) {
            win.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                         | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                         | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                         );
        }

	//view alarm alert
        updateLayout();
    
        // Listen for broadcast intents that might affect the onscreen UI for
        // AlarmPro.
        IntentFilter filter = new IntentFilter("alarm_pro_killed");
        filter.addAction("com.fennobex.svegliaparlanteprofree.ALARM_SNOOZE");
        filter.addAction("com.fennobex.svegliaparlanteprofree.ALARM_DISMISS");
        // Unregistered in onDestroy.
        registerReceiver(mReceiver, filter);

        // get TextToSpeech Engine
    	mTts = new TextToSpeech(this, this);
	
	this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	// Saved so onStop can restore it after the alarm has changed the volume.
    	this.amStreamMusicVol = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    	// Ceiling for the fade-in in onUtteranceCompleted.
    	this.volume_max = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
    	sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Uses the older SensorListener API; the call returns false when the device has no
        // accelerometer.
        boolean accelSupported = sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,  SensorManager.SENSOR_DELAY_GAME);

        if (!accelSupported) {
            // no accelerometer on this device
            sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        }
    }

    /**
     * Inflates the alert screen and wires the snooze and dismiss buttons and the title list to
     * listAlarms.
     */
    private void updateLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);
        setContentView(inflater.inflate(R.layout.alarm_alert, null));

        // Button Snooze
        Button snooze = (Button) findViewById(R.id.snooze);
        snooze.requestFocus();
        snooze.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                snooze();
            }
        });

        // Button Dismiss
        findViewById(R.id.dismiss).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                dismiss(false);
            }
        });

        // Title of AlarmPro
        listTitles = (ListView) findViewById(R.id.alertTitleList);
        // The adapter wraps listAlarms itself, so onNewIntent only needs notifyDataSetChanged
        // after adding an alarm.
        arrayAdap = new AlarmProArrayAdapter(this, this.listAlarms);
        listTitles.setAdapter(arrayAdap);
    }

    /**
     * Reschedules every listed alarm for now plus the snooze length, posts a notification for
     * each, stops the alert services and closes; if onResume disabled the button because the alarm
     * was deleted, it falls back to dismiss.
     */
    private void snooze() {
    	alarmKilled = true ;
        if (findViewById(R.id.snooze).isEnabled()) {
            final String snooze =
                PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("snooze_duration",
                               DEFAULT_SNOOZE);
            // Example: a stored "10" gives snoozeTime = now + 1000 * 60 * 10 = now + 600000 ms.
            int snoozeMinutes = Integer.parseInt(snooze);

            final long snoozeTime = System.currentTimeMillis()
                    + (1000 * 60 * snoozeMinutes);
	    
            for (int i = 0; i < listAlarms.size(); ++i) {
                AlarmPro alarm = listAlarms.get(i);
                // Every alarm in the list gets the same snooze time.
                AlarmsPro.enableAlert(this, alarm, snoozeTime);

                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(snoozeTime);
                final String showtime = AlarmsPro.formatTime(this, c);

                String label =
                        getString(R.string.alarm_notify_snooze_label,
                                  alarm.getLabelOrDefault(this));

                // Tapping the notification sends cancel_pro_snooze to AlarmReceiverPro with this
                // alarm and its id.
                Intent cancel_snoozeIntent = new Intent(this, AlarmReceiverPro.class);
                cancel_snoozeIntent.setAction("cancel_pro_snooze");
	    	cancel_snoozeIntent.putExtra("alarm_id", alarm.id);
	    	cancel_snoozeIntent.putExtra("alarm", alarm);

                PendingIntent snoozeIntent;
                // Below API 21 the old pending intent is cancelled and replaced; from 21 its
                // extras are updated in place.
                if (Build.VERSION.SDK_INT < 21) {
                    // Using the alarm id as request code keeps one pending intent per alarm, so
                    // several snoozed alarms do not overwrite each other's.
                    snoozeIntent = PendingIntent.getBroadcast(this, alarm.id, cancel_snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    snoozeIntent = PendingIntent.getBroadcast(this, alarm.id, cancel_snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

	    	final NotificationManager nm = getNotificationManager();
		NotificationCompat.Builder alarmNotification = new NotificationCompat.Builder(this, getPackageName())
                        .setSmallIcon(R.drawable.stat_notify_alarm)
                        .setContentTitle(label)
                        .setContentText(getString(R.string.alarm_notify_snooze_text, showtime))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setContentIntent(snoozeIntent)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setWhen(alarm.time);
		// The notification id is the alarm id, the same value dismiss later cancels from idList.
		nm.notify(alarm.id, alarmNotification.build());

                // One toast is shown per alarm in the list.
                Toast.makeText(this,
                        getString(R.string.alarm_alert_snooze_set, snoozeMinutes),
                        Toast.LENGTH_LONG).show();
            }

            // stop the alert services
            Intent closeMyService = new Intent("com.fennobex.svegliaparlanteprofree.ALARM_ALERT_REC");
            // setPackage makes the service intent explicit to this app, which newer Android
            // versions require for stopping or starting services.
            closeMyService.setPackage("com.fennobex.svegliaparlanteprofree");
            stopService(closeMyService);

	    final Intent playIntent = new Intent("com.fennobex.svegliaparlanteprofree.PLAY_ALARM");
	    playIntent.setPackage("com.fennobex.svegliaparlanteprofree");
	    stopService(playIntent);

	    AlarmsPro.initMyStatusBarIcon(this, true, 1);
	    finish();
        } else {
	    // Button snooze disabled
	    dismiss(false);
        }
    }

    private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * With killed false, cancels every listed alarm's notification and stops the alert services;
     * with killed true it only closes the screen.
     */
    private void dismiss(boolean killed) {
    	alarmKilled = true;
        if (!killed) {
	    for (int i = 0; i < idList.size(); ++i) {
            	// canceling notification for each alarm
	        getNotificationManager().cancel(idList.get(i));

                // stop the alert services
                Intent closeMyService = new Intent("com.fennobex.svegliaparlanteprofree.ALARM_ALERT_REC");
                closeMyService.setPackage("com.fennobex.svegliaparlanteprofree");
                stopService(closeMyService);

		final Intent playIntent = new Intent("com.fennobex.svegliaparlanteprofree.PLAY_ALARM");
		playIntent.setPackage("com.fennobex.svegliaparlanteprofree");
		stopService(playIntent);
            }
        }

	finish();
    }

    /**
     * A further alarm arriving while the screen is open is appended to listAlarms and idList and
     * shown in the list; onUtteranceCompleted then speaks it once the current utterance ends,
     * because currentID is no longer the last index.
     */
    @Override
    protected synchronized void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
	intent.setExtrasClassLoader(AlarmPro.class.getClassLoader());
	mAlarm = intent.getParcelableExtra("intent.extra.alarm_pro");
	String label = mAlarm.label;

	listAlarms.add(mAlarm);
	idList.add(mAlarm.id);
	// The adapter is normally built in updateLayout; the else branch covers its absence.
	if (this.arrayAdap != null) {
		this.arrayAdap.notifyDataSetChanged();
	} else {
		arrayAdap = new AlarmProArrayAdapter(this, this.listAlarms);
        	listTitles.setAdapter(arrayAdap);
	}
    }

    @Override
    protected void onResume() {
    	super.onResume();

        // If the AlarmPro was deleted at some point, disable `snooze`.
        if (AlarmsPro.getAlarm(getContentResolver(), mAlarm.id) == null) {
            // A disabled snooze button makes snooze() fall through to dismiss, so keys, shake and
            // broadcasts that ask for snooze dismiss instead.
            Button snooze = (Button) findViewById(R.id.snooze);
            snooze.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
    	// Pairs with registerReceiver in onCreate.
    	unregisterReceiver(mReceiver);
	    
    	// Shutdown and free up resources from TextToSpeech engine
    	if (mTts != null) {
    		mTts.stop();
    		mTts.shutdown();
    	}
    	// A recorded message still playing stops with the screen.
    	if (mPlayer != null) {
    		mPlayer.release();
    	}
		
    	// Removes this listener from every sensor it was registered for.
    	sensorMgr.unregisterListener(this);
    	super.onDestroy();
    }

    /**
     * Back is swallowed so the alarm can only end through snooze, dismiss, the keys, a shake or a
     * broadcast.
     */
    @Override
    public void onBackPressed() {
        // Don't allow back to dismiss.
    }

    /**
     * Camera, focus and volume keys act only on key-up, so one press fires once; both down and up
     * return true so the key's normal effect, such as a volume change, never happens. Example:
     * with the default setting "2", releasing volume-up dismisses.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();

        final boolean up = action == KeyEvent.ACTION_UP;
        final int keyCode = event.getKeyCode();

        // Do this in dispatchKeyEvent, rather than onKeyDown
        //  because we need to keep the event from being
        //  passed on to the rest of the system.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS: {
                if (up) {
                    switch (mVolumeBehavior) {
                    case 1:
                        snooze();
                        break;

                    case 2:
                        dismiss(false);
                        break;

                    default:
                        break;
                    }
                }
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (up) {
                    switch (mVolumeBehavior) {
                    case 1:
                        snooze();
                        break;

                    case 2:
                        dismiss(false);
                        break;

                    default:
                        break;
                    }
                }
                return true;

            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    //TTS_Engine
    public void onInit(int status) {
    	// Both branches load the silent-mode preference and skip all sound during a ringing or
    	// active call. With an unsupported language the error dialog shows and only the
    	// recorded-message path is taken; with a working language, speech follows or replaces the
    	// recording.
    	if (status == TextToSpeech.SUCCESS) {
    		try {
    			int result = mTts.setLanguage(Locale.getDefault());
		    
    			// check if device supports current default language
    			if ((result == TextToSpeech.LANG_MISSING_DATA) || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
      				showDialog(DIALOG_TTS_ERROR) ;
      				TTS = false;
      				
      				flagSD = checkingSD ();
      				
      				//Setting from Shared Pref Manager, PREF_ALARM_IN_SILENT_MODE
        			SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        			this.AUDIO_IF_SILENT = SP.getBoolean(this.getResources().getString(R.string.PREF_ALARM_IN_SILENT_MODE), true);
        			
        			//PLAY Sounds
        			if (!isCallActive(WindowsAlertFS.this)) {
		        		// Reads as (silent or vibrate and AUDIO_IF_SILENT) or not silent: sound
		        		// plays in normal ringer mode, and in silent or vibrate only when the
		        		// preference allows it.
		        		if ( isSilentOrVibrate(WindowsAlertFS.this) && (AUDIO_IF_SILENT) || (! isSilentOrVibrate(WindowsAlertFS.this)) ) {
		        			//Controllo se è abilitato ed esistente Audio Msg
		        			if (mAlarm.audiomsg && (flagSD == AudioMsgRecordDialog.SD_AVAILABLE || flagSD == AudioMsgRecordDialog.SD_READ_ONLY)) {
		        				if (mAlarm.getTttsFadeIn()){
		        					playAudioMsg (1);
		        				} else {
		        					playAudioMsg (mAlarm.getVolumetts());
		        				}
		        			} else  {
		        				playAudioMsg (mAlarm.getVolumetts());
		        				this.weatherToSay = true ;
		        				this.weatherSpeaking = false ;
		        			}
		        		}
        			}
        		
      			} else {      			
      				TTS = true;
      			
      				flagSD = checkingSD ();
      				
      				//Setting from Shared Pref Manager, PREF_ALARM_IN_SILENT_MODE
        			SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        			this.AUDIO_IF_SILENT = SP.getBoolean(this.getResources().getString(R.string.PREF_ALARM_IN_SILENT_MODE), true);
        			
        			//PLAY Sounds
        			if (!isCallActive(WindowsAlertFS.this)) {
		        		if ( isSilentOrVibrate(WindowsAlertFS.this) && (AUDIO_IF_SILENT) || (! isSilentOrVibrate(WindowsAlertFS.this)) ) {
		        			//Controllo se è abilitato ed esistente Audio Msg
		        			if (mAlarm.audiomsg && (flagSD == AudioMsgRecordDialog.SD_AVAILABLE || flagSD == AudioMsgRecordDialog.SD_READ_ONLY)) {
		        				if (mAlarm.getTttsFadeIn()){
		        					playAudioMsg (1);
		        				} else {
		        					playAudioMsg (mAlarm.getVolumetts());
		        				}
		        			} else  {
		        				//voice msg (tts)
		        				sayVocalMessage();
		        			}
		        		}
	        		}
	      		}
	      		}  catch (Exception e) {
    			// Any exception while setting up speech shows the same error dialog as a failed
    			// engine.
    			showDialog(DIALOG_TTS_ERROR) ;
    		}
    	} else {
    		// Engine initialization did not succeed.
    		showDialog(DIALOG_TTS_ERROR) ;
    	}
    }
    
    //2x time TTS            
    private String getTimeString() {
      	// Builds the current time as a phrase in the device language. Example: at 3:05 PM in
      	// 24-hour format, HOUR is 3 and AM_PM is 1, so hours2 becomes 15 and English gives "It's
      	// 15 5!"; in 12-hour format 12:30 reads HOUR as 0, which becomes 12.
      	int hours2 = 0;
      	int minutes2 = 0;
      	int seconds2 = 0;
    	Calendar calendar2 = Calendar.getInstance();
    	calendar2.setTimeInMillis(System.currentTimeMillis());
       	hours2 = calendar2.get(Calendar.HOUR);
    	minutes2 = calendar2.get(Calendar.MINUTE);
    	seconds2 = calendar2.get(Calendar.SECOND);
    		
    	//In 24-hour format, afternoon hours are spoken as 13-23
    	if (DateFormat.is24HourFormat(this)) {
    		//PM
    		if (calendar2.get(Calendar.AM_PM) != 0) { 
    			hours2 += 12;
    		}
    	} else if (hours2 == 0) {
    		//Calendar.HOUR reports 12 o'clock as 0
    		hours2 = 12;
    	}
    		
    	// Usa Locale.getDefault per impostare con lingua dell'utente
    	// Set time's voice depending above language
    	if ( Locale.getDefault().getLanguage().equals("en") ) {
    		if (minutes2 == 0 ) {
    			return "It's " + hours2 + "o clock!" ; 
    		} else {
    			return "It's " + hours2 + " " + minutes2 + "!" ;
    		}
    	} else if ( Locale.getDefault().getLanguage().equals("it") ) {
    		// Hour 1 takes its own singular phrasing, here and in Spanish and Portuguese.
    		if (hours2 == 1) {
    			return "e l'una e " + minutes2 + "!";
    		} else if (minutes2 == 0) {
    			return "Sono le " + hours2 + "!";
    		} else {
    			return "Sono le " + hours2 + " e " + minutes2 + "!";
    		}
    	}  else if ( Locale.getDefault().getLanguage().equals("fr") ) {
    		return "Il est " + hours2 + " " + minutes2 + "!" ;       
    	}  else if ( Locale.getDefault().getLanguage().equals("de") ) {
    		return "Es ist " + hours2 + "Uhr " + minutes2 + "!" ;
    	} else if ( Locale.getDefault().getLanguage().equals("es") ) {
    		if (hours2 == 1) {
    			return "Es la una y " + minutes2 + "!";
    		} else {
    			return "Son las " + hours2 + " y " + minutes2 + "!" ;
    		}
    	}  else if ( Locale.getDefault().getLanguage().equals("us") ) {
    		if (minutes2 == 0 ) {
    			return "It's " + hours2 + "o clock!" ;        
    		} else {
    			return  "It's " + hours2 + " " + minutes2 + "!" ;       
    		}
    	}  else if ( Locale.getDefault().getLanguage().equals("pt") ) {
    		if (hours2 == 1) {
    			return "Uma e " + minutes2 + "!" ;
    		} else {
    			return hours2 + " e " + minutes2 + "!";
    		}
    	} else {
    		// Any other language gets just the two numbers.
    		return hours2 + " " + minutes2;
    	}
    }
    
    //Speaks the message with the given music stream volume
    private void speak(String message, int volumetts, boolean fadein) {
    	// Each voice message, will be with corresponding volume set.
    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumetts, 0);
		
    	// Sets the system music volume, then speaks on that stream with the alarm's rate and
    	// pitch. The utterance id is what makes the engine call onUtteranceCompleted, which drives
    	// the rest of the sequence; QUEUE_FLUSH drops anything still queued.
    	HashMap<String, String> myHashAlarm = new HashMap();
    	mTts.setOnUtteranceCompletedListener(this);
    	myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
    	myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "IDOrario");
    	mTts.setSpeechRate(mAlarm.getSpeed());
    	mTts.setPitch(mAlarm.getPitch());
    	mTts.speak(message, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
    }

    /**
     * Moves to the next alarm in listAlarms and speaks it. Only index 0 includes the time, placed
     * per getSayTime: 0 text then time, 1 text only, 4 time then text, 2 time, text, time, other
     * values text only; later alarms say their text alone. Example: code 2 with text "Wake" yields
     * orario, then ". Wake. ", then orario again.
     */
    private void sayVocalMessage () {
    	currentID++;
    	// A recording played after this is a repeat, which speaks the stored text again.
    	firstplayaudio = false;
    	currentAlarm = listAlarms.get(currentID);
    	String orario = getTimeString ();
    	int timetospeak = currentAlarm.getSayTime();
    	int repeation = currentAlarm.getRepeattts();
    	if(currentID == 0){
    		//Testo + ora
    		if(timetospeak == 0){
    			// A period separates the parts only when there is text; empty text just gets a
    			// space.
    			if(currentAlarm.getText().length() > 0){
		    		tts = currentAlarm.getText()+". "+orario;
		    	}else{
		    		tts = currentAlarm.getText()+" "+orario;
		    	}
    		//Solo testo
		    }else if (timetospeak == 1){
		    	if (currentAlarm.getText().length() > 0){
		    		tts = currentAlarm.getText()+". ";
		    	}else{
		    		tts = currentAlarm.getText();
		    	}
		    //Ora + testo
		   	}else if (timetospeak == 4){
		   		if (currentAlarm.getText().length() > 0){
		    		tts = orario+". "+currentAlarm.getText();
		    	}else{
		    		tts = orario+" "+currentAlarm.getText();
		    	}
		    //Ora + testo + ora
		    }else if(timetospeak == 2){
		    	if(currentAlarm.getText().length() > 0){
		    		tts = orario+". "+currentAlarm.getText()+". "+orario;
		    	}else{
		    		tts = orario+" "+currentAlarm.getText()+" "+orario;
		    	}
		    //Solo testo
		    }else{
		    	tts = currentAlarm.getText();
		    }
    	}else{
	    	if(currentAlarm.getText().length() > 0){
	    		tts = currentAlarm.getText()+". ";
	    	}else{
	    		tts = currentAlarm.getText()+" ";
	    	}
    	}
		// With voice fade-in the message starts at volume 1; later passes may raise it in
		// onUtteranceCompleted.
		if (currentAlarm.getTttsFadeIn()) {
			speak(tts, 1, false) ;
		} else {
			int myVolumeTTS = currentAlarm.getVolumetts();
			speak(tts, myVolumeTTS, false);
		}
    }
    
    /** Indica l'utterance TTS completato */
    public synchronized void onUtteranceCompleted(String uttId) {
    	// Runs after each utterance. While alarms remain in the list it speaks the next one; after
    	// the last it counts a finished pass and decides what comes next, always reading settings
    	// from mAlarm, the most recently received alarm.
    	if (!alarmKilled){
    	if (currentID == listAlarms.size() - 1){
    		// Example: getRepeattts() of 3 repeats after passes 1 and 2; at pass 3 the count is no
    		// longer greater and, being non-zero, control passes to the PLAY_ALARM service. A
    		// repeat count of zero instead replays with no limit, until snooze or dismiss sets
    		// alarmKilled.
    		repeat++;
    		//Repeat this AlarmPro's loop of tts more than once.
	    	if ((mAlarm.getRepeattts() > repeat)) {
	    		//Ripetiamo il TTS
	    		//Controllo se è abilitato ed esistente Audio Msg
    			if (mAlarm.audiomsg && (flagSD == AudioMsgRecordDialog.SD_AVAILABLE || flagSD == AudioMsgRecordDialog.SD_READ_ONLY)) {
    				playAudioMsg (mAlarm.getVolumetts());
    				this.weatherToSay = true ;
		        	this.weatherSpeaking = false ;
    			} else  {
		                this.weatherToSay = true ;
		        	this.weatherSpeaking = false ;
		                speak(tts, mAlarm.getVolumetts(), mAlarm.getFadeIn()) ;
			} 
	    	} else if (mAlarm.getRepeattts() == 0) {
	    		//Controllo se la voce è abilitata al Fade in
	    		if (mAlarm.getTttsFadeIn()) {
	    			//REFRESH the "VOLUME FADE-IN" one time.
	    			this.volume_fadein++;
	    			//Se c'è un file audio & SD OK
	    			if (mAlarm.audiomsg && (flagSD == AudioMsgRecordDialog.SD_AVAILABLE || flagSD == AudioMsgRecordDialog.SD_READ_ONLY)) {
	    				// Fade-in pass: volume_fadein was just raised by one and is capped at
	    				// volume_max. Example with a max of 15: passes play at 2, 3, ... 14, then
	    				// at 15 from then on.
	    				if (this.volume_fadein < this.volume_max) {
	    					playAudioMsg (this.volume_fadein);
	    				} else {
	    					playAudioMsg (this.volume_max);
	    				}
	    				this.weatherToSay = true ;
		        	this.weatherSpeaking = false ;
	    			}  else  {
			    	
			    		if ((this.volume_fadein < this.volume_max)) {
				    		this.weatherToSay = true ;
		        		this.weatherSpeaking = false ;
				    		speak(tts, this.volume_fadein, mAlarm.getFadeIn()) ;
				    		
			    		} else {
					    //speak with max volume if volume_fadein reached it
					    	this.weatherToSay = true ;
		        		this.weatherSpeaking = false ;
					    	speak(tts, this.volume_max, mAlarm.getFadeIn()) ;
	    
			    		}
	    			}
	    		} else {
	    			//unaltered Volume.
	    			//Controllo se è abilitato ed esistente Audio Msg
	    			if (mAlarm.audiomsg && (flagSD == AudioMsgRecordDialog.SD_AVAILABLE || flagSD == AudioMsgRecordDialog.SD_READ_ONLY)) {
	    				playAudioMsg (mAlarm.getVolumetts());
	    				this.weatherToSay = true ;
		        	this.weatherSpeaking = false ;
	    			}  else  {
					    	this.weatherToSay = true ;
		        	this.weatherSpeaking = false ;
					    	speak(tts, mAlarm.getVolumetts(), mAlarm.getFadeIn()) ;
				} 
	    			}
	    	} else {
	    		//Voce ripetuta un numero di volte prestabilito (Repeat Duration)
	    		Intent intent = new Intent("com.fennobex.svegliaparlanteprofree.PLAY_ALARM");
		        // After the set number of passes, speech stops here and the PLAY_ALARM service is
		        // started with mAlarm.
		        intent.setPackage("com.fennobex.svegliaparlanteprofree");
		        intent.putExtra("intent.extra.alarm_pro", mAlarm);
		        WindowsAlertFS.this.startService(intent);
	    	}
    	   } else {
    		   // Another alarm still waits in the list, as happens after onNewIntent appended one.
    		   sayVocalMessage();
    	}
    	}
    }
    
    @Override 
    public void onAccuracyChanged(int sensor, int accuracy) {
    	//Empty
    }

    /**
     * Samples the accelerometer at most once every 300 ms and scales the change in the axis sum by
     * elapsed time. Example: if x+y+z changes by 30 over 350 ms, speed is 30 / 350 * 10000 ≈ 857,
     * above 800, and the shake preference is applied. On the first sample lastUpdate is -1, so
     * diffTime is the whole clock value and speed comes out near zero.
     */
    public void onSensorChanged(int sensor, float[] values) {
            if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
                    long curTime = System.currentTimeMillis();
                    if ((curTime - lastUpdate) > 300) {
                            long diffTime = (curTime - lastUpdate);
                            lastUpdate = curTime;
                            x = values[SensorManager.DATA_X];
                            y = values[SensorManager.DATA_Y];
                            z = values[SensorManager.DATA_Z];

                            float speed = Math.abs(x
                                            + y + z - last_x - last_y - last_z) / diffTime * 10000;	

                            if (speed > SHAKE_THRESHOLD) {
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
				    String shake = SP.getString("shake_setting", "1");
				    // Shake setting: 0 ignores, 2 dismisses, and 1 or any other number snoozes;
				    // the default "1" snoozes.
				    switch (Integer.parseInt(shake)) {
				        case 0: // nothing
					    break;

		                        case 1: // snooze
					    snooze();
					    break;

				        case 2: // dismiss
				            dismiss(false);
				            break;

				        default:
				            snooze();
				            break;
				    }
                            }
                            
               // The baseline is updated on every sample taken, whether or not a shake fired.
               last_x = x;
               last_y = y;
               last_z = z;
            }
        }
    }
    
    /** Crea un dialog e visualizza, quando il TTS non è disponibile */
    @Override
    protected Dialog onCreateDialog(final int id) {
    	// Called by showDialog on the first request for DIALOG_TTS_ERROR; the OK button has no
    	// action of its own, so pressing it just closes the dialog.
    	switch (id) {
    		case DIALOG_TTS_ERROR:
	    		final Dialog dialog_TTS_error = new AlertDialog.Builder(this)
	        		.setIcon(R.drawable.ic_launcher_svparlante)
	        		.setTitle(R.string.dialog_tts_error_title)
	        		.setMessage(R.string.dialog_tts_error_message)
	        		.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	        		public void onClick(final DialogInterface dialog, final int which) {
        			}
	        	}).create();
	        return dialog_TTS_error;
	        
	        default:
	            break;
        }
    	return null;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Restores the music volume saved in onCreate, so the alarm's volume changes do not
        // outlast the screen being hidden.
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.amStreamMusicVol, 0);
    }
    
    //Verifica se c'è una rete attiva
    private boolean CheckIntConn(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that an active network is reported, not that it is connected.
        return cm.getActiveNetworkInfo() != null;
    }
    
  	//Play the recorded audio message, then go on with the voice message
  	private void playAudioMsg(final int norm_volume){
          	// Plays the alarm's recording from external storage at norm_volume, then continues
          	// with speech: the first time with sayVocalMessage to start the list, later with a
          	// repeat of tts. A failed load takes the same path at once, so speech still happens
          	// without the recording.
          	mPlayer = new MediaPlayer();
          	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                 @Override
                 public void onCompletion(MediaPlayer mp) {
                 	mPlayer.stop();
                    mPlayer.release();
                    
            		if (firstplayaudio) {
                    	firstplayaudio = false;
                    	sayVocalMessage ();
                    } else {
                    	speak(tts, norm_volume, mAlarm.getFadeIn()) ;
                    }
                 }
          	});
          	
          	try {
          	// The path is the external storage root plus the recordings subfolder plus the alarm's
          	// file name.
          	String path = Environment.getExternalStorageDirectory().getAbsolutePath() + AudioMsgRecordDialog.pathFilesSubDir + mAlarm.getAudioFileName();
          	mPlayer.setDataSource(path);
          	
          	//Set the Volume value and start play
	          	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, norm_volume, 0);
	             mPlayer.setVolume(norm_volume, norm_volume);
	          	mPlayer.prepare();
	          	mPlayer.start();
          	} catch (IOException e) {
          	     mPlayer.release();
          	     if (firstplayaudio) {
                     	firstplayaudio = false;
                     	sayVocalMessage () ;
                     } else {
                     	speak(tts, norm_volume, mAlarm.getFadeIn()) ;
                     }
            }
  		}
          		
  		/** Verifica lo stato della scheda SD */
		public int checkingSD () {
			// Returns SD_AVAILABLE when storage is mounted read/write, SD_READ_ONLY when read-only, else SD_NOT_AVAILABLE.
			int flagSD;
			final String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				//SDCARD già montato e disponibile, read/write availability
				flagSD = AudioMsgRecordDialog.SD_AVAILABLE;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				//Esiste SDCARD ma read-only (in sola lettura)
				flagSD = AudioMsgRecordDialog.SD_READ_ONLY;
			} else {
				//Non presente o non montata.
				flagSD = AudioMsgRecordDialog.SD_NOT_AVAILABLE;
			}
			return flagSD;
		}
	
		public static boolean isCallActive(Context context)
	    {
			// Ringing and off-hook count as a call; idle does not.
			telephonyState = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
			if ((telephonyState == TelephonyManager.CALL_STATE_RINGING || telephonyState == TelephonyManager.CALL_STATE_OFFHOOK))
	        {
	            return true;
	        } else{
	            return false;
	        }
	    }
		
		public static boolean isSilentOrVibrate(Context context) {
			AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = manager.getRingerMode(); 
			// Normal ringer mode is the only mode that returns false.
			if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE))
			{
				return true;
			} else{
				return false;
			}
		}
}
