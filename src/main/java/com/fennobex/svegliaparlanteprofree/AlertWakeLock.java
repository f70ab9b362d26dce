package com.fennobex.svegliaparlanteprofree;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the device when an alarm fires and keeps the CPU running until the alert screen shows;
 * the screen then keeps itself on, so the lock lets go by itself after a minute.
 */
class AlertWakeLock {

	private static final long CPU_WAKE_LOCK_TIMEOUT = 60 * 1000;

	private static PowerManager.WakeLock sCpuWakeLock;

	static void acquireCpuWakeLock(Context context) {
		if (sCpuWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "svegliaparlante:alert");
			sCpuWakeLock.setReferenceCounted(false);
		}
		sCpuWakeLock.acquire(CPU_WAKE_LOCK_TIMEOUT);
	}
}
