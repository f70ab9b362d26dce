/*
 * Checks AlarmProviderPro through the ContentResolver and directly. The first test exercises the
 * collection and single-row URIs on the two seeded rows, and the exceptions for other calls. The
 * second writes a bare database at each old schema version and checks that opening the provider
 * upgrades it without losing the row.
 */
package com.fennobex.svegliaparlanteprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmProviderProTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = ctx.getContentResolver();
	private final Uri alarms = AlarmPro.Columns.CONTENT_URI;
	private final String[] columns = {"_id", "hour", "message"};

	private int count(Uri uri) {
		Cursor c = cr.query(uri, columns, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void answersBothUrisAndRefusesOthers() {
		// Two rows come seeded, so the first insert gets id 3.
		assertEquals(2, count(alarms));
		ContentValues v = new ContentValues();
		v.put("hour", 7);
		Uri added = cr.insert(alarms, v);
		assertEquals(ContentUris.withAppendedId(alarms, 3), added);
		assertEquals(1, count(added));

		v.put("message", "Gym");
		assertEquals(1, cr.update(added, v, null, null));
		Cursor c = cr.query(added, columns, null, null, null);
		c.moveToFirst();
		assertEquals("Gym", c.getString(2));
		c.close();

		// On a single-row URI the selection applies on top of the id, so a non-matching hour
		// deletes nothing.
		assertEquals(0, cr.delete(added, "hour=?", new String[] {"8"}));
		assertEquals(1, cr.delete(added, "hour=?", new String[] {"7"}));
		// The two seeded rows remain after the added one is gone.
		assertEquals(2, cr.delete(alarms, null, null));
		assertEquals(0, count(alarms));

		// A path the provider does not know is refused with IllegalArgumentException, while
		// updating the whole collection is unsupported.
		Uri other = Uri.parse("content://com.fennobex.svegliaparlanteprofree/other");
		try {
			cr.query(other, columns, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			cr.update(alarms, v, null, null);
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void upgradesEachOldVersionKeepingItsRows() {
		// the columns each old version lacks, in schema order
		String[] added = {"audiofilename", "audiomsg", "pathmusicfile", "ringtonetype",
				"time_format_24", "year", "month", "dayofmonth"};
		// Version v starts with added[0..firstMissing[v]): version 1 has none of them, version 2
		// the first two, version 3 the first five; index 0 is unused.
		int[] firstMissing = {0, 0, 2, 5};
		for (int version = 1; version <= 3; version++) {
			// Each version starts from a fresh file.
			ctx.deleteDatabase("rosamariasvegliapro.db");
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
					ctx.getDatabasePath("rosamariasvegliapro.db"), null);
			StringBuilder table = new StringBuilder("CREATE TABLE alarmspro (_id INTEGER PRIMARY KEY,"
					+ " hour INTEGER, minutes INTEGER, daysofweek INTEGER, alarmtime INTEGER,"
					+ " enabled INTEGER, vibrate INTEGER, message TEXT, alert TEXT, text TEXT,"
					+ " fadein INTEGER, ttsloop INTEGER, volumetts INTEGER, ttsfadein INTEGER,"
					+ " saytime INTEGER, repeattts INTEGER, pitch FLOAT, speed FLOAT,"
					+ " weather INTEGER, city TEXT, degree INTEGER");
			for (int i = 0; i < firstMissing[version]; i++) table.append(", ").append(added[i]);
			db.execSQL(table.append(")").toString());
			db.execSQL("INSERT INTO alarmspro (hour, minutes, daysofweek, enabled, message)"
					+ " VALUES (6, 10, 3, 1, 'old')");
			// The stored version tells the provider's open helper which upgrade steps to run.
			db.setVersion(version);
			db.close();

			AlarmProviderPro provider = Robolectric.setupContentProvider(AlarmProviderPro.class);
			Cursor c = provider.query(alarms, AlarmPro.Columns.ALARM_QUERY_COLUMNS, null, null, null);
			assertEquals(1, c.getCount());
			c.moveToFirst();
			AlarmPro old = new AlarmPro(c);
			c.close();
			assertEquals("old", old.label);
			// 3 is the stored daysofweek value, bits 0 and 1.
			assertEquals(3, old.daysOfWeek.getCoded());
			assertTrue(old.enabled);
			// Columns added by the upgrade read -1 for the old row.
			assertEquals(-1, old.year);
			assertEquals(-1, old.dayofmonth);
		}
	}
}
