/*
 * Holds one alarm's settings and moves them between three forms. The first is a provider row, read
 * through a Cursor in the column order of ALARM_QUERY_COLUMNS. The second is a Parcel, written and
 * read field by field in one fixed order. The third is plain fields with defaults, for an alarm
 * not yet stored. The sound is split over alert and silent, and the alert column codes it as
 * ALERT_SILENT, an empty string for the default ringtone, or a Uri string. DaysOfWeek packs the
 * repeat days into seven bits and counts the days until the next set one.
 */
package com.fennobex.svegliaparlanteprofree;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One alarm as stored by AlarmProviderPro. A new alarm (id -1) takes the defaults of the
 * provider's seed rows.
 */
public final class AlarmPro implements Parcelable {

	/**
	 * Rebuilds an alarm through the Parcel constructor, so anything that unparcels an AlarmPro
	 * depends on writeToParcel and that constructor agreeing.
	 */
	public static final Parcelable.Creator<AlarmPro> CREATOR = new Parcelable.Creator<AlarmPro>() {
		public AlarmPro createFromParcel(Parcel p) {
			return new AlarmPro(p);
		}

		public AlarmPro[] newArray(int size) {
			return new AlarmPro[size];
		}
	};

	/** The alert column holds this word for a silent alarm; an empty one means the default sound. */
	static final String ALERT_SILENT = "silent";

	public static class Columns implements BaseColumns {
		public static final Uri CONTENT_URI =
				Uri.parse("content://com.fennobex.svegliaparlanteprofree/alarmrosamaria");

		/**
		 * Both hour and minutes sort ascending: hour uses SQL's default order, and ASC applies to
		 * minutes.
		 */
		public static final String DEFAULT_SORT_ORDER = "hour, minutes ASC";

		/** AlarmProviderPro.query needs an explicit column list; AlarmPro(Cursor) reads this one. */
		public static final String[] ALARM_QUERY_COLUMNS = {
				_ID, "hour", "minutes", "daysofweek", "alarmtime", "enabled", "vibrate", "message",
				"alert", "text", "fadein", "volumetts", "ttsfadein", "saytime", "repeattts", "pitch",
				"speed", "weather", "city", "degree", "audiofilename", "audiomsg", "pathmusicfile",
				"ringtonetype", "time_format_24", "year", "month", "dayofmonth"};
	}

	public int id;
	public boolean enabled;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek;
	public long time;
	public boolean vibrate;
	public String label;
	public Uri alert;
	public boolean silent;
	public String text;
	public boolean fadein;
	public int volumetts;
	public boolean ttsfadein;
	public int saytime;
	public int repeattts;
	public float pitch;
	public float speed;
	public boolean weather;
	public String city;
	public int degree;
	public boolean audiomsg;
	public String audiofilename;
	public String pathmusicfile;
	public int ringtonetype;
	public boolean time_format_24;
	public int year;
	public int month;
	public int dayofmonth;

	/**
	 * A new alarm starts at the current hour and minute. It has no repeat days, vibration on, the
	 * default alarm ringtone, a pitch and speed of 1, and enabled false. Year, month and day are
	 * -1, which nextAlarmTime reads as no fixed date, and id -1 marks an alarm that deleteAlarm
	 * ignores.
	 */
	public AlarmPro() {
		Calendar c = Calendar.getInstance();
		id = -1;
		hour = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
		daysOfWeek = new DaysOfWeek(0);
		vibrate = true;
		alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		label = "";
		text = "";
		volumetts = 11;
		repeattts = 1;
		pitch = 1;
		speed = 1;
		city = "";
		audiofilename = "";
		pathmusicfile = "";
		time_format_24 = true;
		year = -1;
		month = -1;
		dayofmonth = -1;
	}

	/**
	 * Reads columns by position, so the cursor must come from a query with ALARM_QUERY_COLUMNS;
	 * for example, index 8 is alert and 27 is dayofmonth. Booleans are stored as 1 or 0.
	 */
	public AlarmPro(Cursor c) {
		id = c.getInt(0);
		hour = c.getInt(1);
		minutes = c.getInt(2);
		daysOfWeek = new DaysOfWeek(c.getInt(3));
		time = c.getLong(4);
		enabled = c.getInt(5) == 1;
		vibrate = c.getInt(6) == 1;
		label = c.getString(7);
		String alertString = c.getString(8);
		// A silent alarm keeps alert null. A null or empty column becomes the default alarm
		// ringtone Uri, so a non-silent alarm read here gets a Uri.
		if (ALERT_SILENT.equals(alertString)) {
			silent = true;
		} else if (alertString != null && alertString.length() > 0) {
			alert = Uri.parse(alertString);
		} else {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}
		text = c.getString(9);
		fadein = c.getInt(10) == 1;
		volumetts = c.getInt(11);
		ttsfadein = c.getInt(12) == 1;
		saytime = c.getInt(13);
		repeattts = c.getInt(14);
		pitch = c.getFloat(15);
		speed = c.getFloat(16);
		weather = c.getInt(17) == 1;
		city = c.getString(18);
		degree = c.getInt(19);
		audiofilename = c.getString(20);
		audiomsg = c.getInt(21) == 1;
		pathmusicfile = c.getString(22);
		ringtonetype = c.getInt(23);
		time_format_24 = c.getInt(24) == 1;
		year = c.getInt(25);
		month = c.getInt(26);
		dayofmonth = c.getInt(27);
	}

	/**
	 * Reads the fields in exactly writeToParcel's order. A field added, removed or moved in one
	 * must change in the other, or every later field is read from the wrong offset.
	 */
	AlarmPro(Parcel p) {
		id = p.readInt();
		enabled = p.readInt() == 1;
		hour = p.readInt();
		minutes = p.readInt();
		daysOfWeek = new DaysOfWeek(p.readInt());
		time = p.readLong();
		vibrate = p.readInt() == 1;
		label = p.readString();
		alert = p.readParcelable(null);
		silent = p.readInt() == 1;
		text = p.readString();
		fadein = p.readInt() == 1;
		volumetts = p.readInt();
		ttsfadein = p.readInt() == 1;
		saytime = p.readInt();
		repeattts = p.readInt();
		pitch = p.readFloat();
		speed = p.readFloat();
		weather = p.readInt() == 1;
		city = p.readString();
		degree = p.readInt();
		audiomsg = p.readInt() == 1;
		audiofilename = p.readString();
		pathmusicfile = p.readString();
		ringtonetype = p.readInt();
		time_format_24 = p.readInt() == 1;
		year = p.readInt();
		month = p.readInt();
		dayofmonth = p.readInt();
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeInt(enabled ? 1 : 0);
		p.writeInt(hour);
		p.writeInt(minutes);
		// The repeat days travel as their bit mask and are rebuilt with new DaysOfWeek on reading.
		p.writeInt(daysOfWeek.getCoded());
		p.writeLong(time);
		p.writeInt(vibrate ? 1 : 0);
		p.writeString(label);
		p.writeParcelable(alert, flags);
		p.writeInt(silent ? 1 : 0);
		p.writeString(text);
		p.writeInt(fadein ? 1 : 0);
		p.writeInt(volumetts);
		p.writeInt(ttsfadein ? 1 : 0);
		p.writeInt(saytime);
		p.writeInt(repeattts);
		p.writeFloat(pitch);
		p.writeFloat(speed);
		p.writeInt(weather ? 1 : 0);
		p.writeString(city);
		p.writeInt(degree);
		p.writeInt(audiomsg ? 1 : 0);
		p.writeString(audiofilename);
		p.writeString(pathmusicfile);
		p.writeInt(ringtonetype);
		p.writeInt(time_format_24 ? 1 : 0);
		p.writeInt(year);
		p.writeInt(month);
		p.writeInt(dayofmonth);
	}

	public int describeContents() {
		return 0;
	}

	public String getLabelOrDefault(Context context) {
		// A null or empty label shows the localized default label instead.
		if (label == null || label.length() == 0) {
			return context.getString(R.string.default_label);
		}
		return label;
	}

	public String getText() {
		// Null text comes back as an empty string, so callers need no null check.
		return text == null ? "" : text;
	}

	public int getSayTime() {
		return saytime;
	}

	public int getRepeattts() {
		return repeattts;
	}

	public boolean getTttsFadeIn() {
		return ttsfadein;
	}

	public boolean getFadeIn() {
		return fadein;
	}

	public int getVolumetts() {
		return volumetts;
	}

	public float getSpeed() {
		return speed;
	}

	public float getPitch() {
		return pitch;
	}

	public String getAudioFileName() {
		return audiofilename;
	}

	/**
	 * The repeat days as bits: bit 0 is Monday, bit 6 Sunday. 31 is Monday to Friday, 96 Saturday
	 * and Sunday.
	 */
	public static final class DaysOfWeek {

		/**
		 * Maps bit index to Calendar day constant, from Monday at 0 to Sunday at 6.
		 * getShortWeekdays is indexed by those constants, so dayList[DAY_MAP[i]] is the name for
		 * bit i.
		 */
		private static final int[] DAY_MAP = new int[] {Calendar.MONDAY, Calendar.TUESDAY,
				Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,
				Calendar.SUNDAY};

		private int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		/**
		 * A mask of 0 gives the never text, or an empty string when showNever is false. 0x7f (all
		 * seven bits, 127) gives the every-day text. Any other mask gives short names in
		 * Monday-first order joined by day_concat; for example, 96 gives Saturday's name and then
		 * Sunday's.
		 */
		public String toString(Context context, boolean showNever) {
			if (mDays == 0) {
				return showNever ? context.getText(R.string.never).toString() : "";
			}
			if (mDays == 0x7f) {
				return context.getText(R.string.every_day).toString();
			}
			StringBuilder ret = new StringBuilder();
			String[] dayList = new DateFormatSymbols().getShortWeekdays();
			for (int i = 0; i < 7; i++) {
				if (isSet(i)) {
					if (ret.length() > 0) {
						ret.append(context.getText(R.string.day_concat));
					}
					ret.append(dayList[DAY_MAP[i]]);
				}
			}
			return ret.toString();
		}

		private boolean isSet(int day) {
			// Testing with > 0 works because a shift of at most 6 never reaches the sign bit.
			return (mDays & (1 << day)) > 0;
		}

		/**
		 * day is a bit index from 0 for Monday to 6 for Sunday, not a Calendar constant.
		 */
		public void set(int day, boolean set) {
			if (set) {
				mDays |= (1 << day);
			} else {
				mDays &= ~(1 << day);
			}
		}

		/**
		 * Copies the mask value, so later changes to dow do not affect this object.
		 */
		public void set(DaysOfWeek dow) {
			mDays = dow.mDays;
		}

		public int getCoded() {
			return mDays;
		}

		/**
		 * Element i is true when bit i is set, in the same Monday-first order.
		 */
		public boolean[] getBooleanArray() {
			boolean[] ret = new boolean[7];
			for (int i = 0; i < 7; i++) {
				ret[i] = isSet(i);
			}
			return ret;
		}

		public boolean isRepeatSet() {
			return mDays != 0;
		}

		/** Days from c until the next set day, 0 when c's own day is set, -1 when none is. */
		public int getNextAlarm(Calendar c) {
			if (mDays == 0) {
				return -1;
			}
			// Turns DAY_OF_WEEK (1 Sunday to 7 Saturday) into a bit index. Sunday gives (1+5)%7 =
			// 6, Monday (2+5)%7 = 0, and Saturday 12%7 = 5.
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			// Example: mask 31 (Monday to Friday) with c on a Saturday gives today 5. Bits 5 and 6
			// are clear and (5+2)%7 = 0 is set, so the result is 2.
			for (int dayCount = 0; dayCount < 7; dayCount++) {
				if (isSet((today + dayCount) % 7)) {
					return dayCount;
				}
			}
			return -1;
		}
	}
}
