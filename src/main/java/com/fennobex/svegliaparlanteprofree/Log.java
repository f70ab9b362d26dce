package com.fennobex.svegliaparlanteprofree;

/** The app's log, under one tag. */
public class Log {

	public static final String LOGTAG = "SvegliaParlantePro";

	public static void v(String logMe) {
		android.util.Log.v(LOGTAG, logMe);
	}

	public static void e(String logMe) {
		android.util.Log.e(LOGTAG, logMe);
	}
}
