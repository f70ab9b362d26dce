package com.fennobex.svegliaparlanteprofree;

import android.widget.Toast;

/** Keeps one toast on screen at a time: a new one cancels the one before. */
public class ToastMaster {

	private static Toast sToast = null;

	private ToastMaster() {
	}

	public static void setToast(Toast toast) {
		if (sToast != null)
			sToast.cancel();
		sToast = toast;
	}
}
