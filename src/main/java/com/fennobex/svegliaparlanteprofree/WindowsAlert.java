package com.fennobex.svegliaparlanteprofree;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * The alert screen shown when the phone is not locked. It is WindowsAlertFS, except that when
 * the screen goes off and the keyguard locks it hands the alarm over to the full-screen one.
 */
public class WindowsAlert extends WindowsAlertFS {

    private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode()) {
                Intent fs = new Intent(WindowsAlert.this, WindowsAlertFS.class);
                fs.putExtra("intent.extra.alarm_pro", mAlarm);
                fs.putExtra(SCREEN_OFF, true);
                startActivity(fs);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenOffReceiver);
        super.onDestroy();
    }
}
