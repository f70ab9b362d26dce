/*
 * Exposes one SQLite table of alarms through the content-provider interface. A static UriMatcher
 * sorts each URI into either the whole table or one row named by a numeric last path segment.
 * query, update, insert and delete each resolve that match, take a database from the shared
 * helper, run one statement and then tell the content resolver about the URI so observers reload.
 * The helper builds the table with two disabled default rows on first open, and moves an older
 * file to version 4 by adding the missing columns, or else drops and rebuilds the table. call()
 * lets another component close the helper so the file can be replaced on disk.
 */
package com.fennobex.svegliaparlanteprofree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AlarmProviderPro extends ContentProvider {
	/**
	 * Created once in onCreate; every operation asks it for a database on each call instead of
	 * keeping one, so a close through call() takes effect on the next request.
	 */
	private SQLiteOpenHelper mOpenHelper;
	private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Match codes: ALARMS covers the whole table, ALARMS_ID a single row whose id is path segment
	 * 1.
	 */
	private static final int ALARMS = 1;
	private static final int ALARMS_ID = 2;

	@Override
	public boolean onCreate(){
		// Constructing the helper does not open the file; that waits for the first get*Database()
		// call, so returning true here reports only that the provider loaded.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** Method of call(): Activity_BackupRestore closes the database before copying its file. */
	static final String CLOSE_DATABASE = "close_database";

	@Override
	public Bundle call(String method, String arg, Bundle extras){
		// The next get*Database() reopens the file, so a restored copy is read (and upgraded).
		if(CLOSE_DATABASE.equals(method)){
			mOpenHelper.close();
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder){
		// Constructs a new query builder and sets its table name
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch(sURLMatcher.match(uri)){
		case ALARMS:
			qb.setTables("alarmspro");
			break;
		case ALARMS_ID:
			qb.setTables("alarmspro");
			// adding the ID to the original query
			qb.appendWhere("_id=");
			// The "#" pattern guarantees this segment is all digits, so for a path of the table
			// segment followed by "7" the clause becomes "_id=7" and is ANDed with any caller
			// selection.
			qb.appendWhere(uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// Only the requested columns are allowed
		qb.setStrict(true);

		Map<String, String> projection = new HashMap<String, String>();
		for (String columnName: projectionIn){
			projection.put(columnName, columnName);
		}
		qb.setProjectionMap(projection);

		// No grouping or having clause is applied; the caller's selection, arguments and sort
		// order pass through unchanged.
		Cursor ret = qb.query(db, projectionIn, selection, selectionArgs, null,
				null, sortOrder);

		if(ret != null){
			// Cursors registered this way are notified for this URI and its descendants, so a
			// cursor on the whole table also reloads after a single-row update or delete.
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return ret;
	}

	@Override
	public String getType(Uri uri){
		// Directory type for the table URI and item type for a row URI, mirroring the two match
		// codes.
		switch(sURLMatcher.match(uri)){
		case ALARMS:
			return "vnd.android.cursor.dir/alarmspro";
		case ALARMS_ID:
			return "vnd.android.cursor.item/alarmspro";
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs){
		int count;
		long rowId = 0;
		int match = sURLMatcher.match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch(match){
		// Only single-row updates are accepted, and the row is chosen by its id alone; where and
		// whereArgs do not reach the statement.
		case ALARMS_ID:
			String segment = uri.getPathSegments().get(1);
			rowId = Long.parseLong(segment);
			count = db.update("alarmspro", values, "_id=" + rowId, null);
			break;
		default:
			throw new UnsupportedOperationException(
					"Cannot update URL: " + uri);
		}

		// Sent even when count is 0, so observers may reload after an update that changed nothing.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues){
		if(sURLMatcher.match(uri) != ALARMS){
			throw new IllegalArgumentException("Cannot insert into URL: " + uri);
		}

		ContentValues values = new ContentValues(initialValues);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// "message" is the null-column hack: if values is empty, SQLite still gets a valid INSERT
		// with message set to NULL.
		long rowId = db.insert("alarmspro", "message", values);

		// If we did not create a new row
		if(rowId < 0){
			throw new SQLException("Failed to insert row into " + uri);
		}

		// The returned URI is built from AlarmPro.Columns.CONTENT_URI plus the new id, and that
		// row URI, not the incoming table URI, is the one notified.
		uri = ContentUris.withAppendedId(AlarmPro.Columns.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs){
		int count;
		long rowId = 0;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int match = sURLMatcher.match(uri);
		switch(match){
		case ALARMS:
			// For the table URI the caller's clause is used as is, so a null or empty where
			// deletes every alarm.
			count = db.delete("alarmspro", where, whereArgs);
			break;
		case ALARMS_ID:
			String segment = uri.getPathSegments().get(1);
			rowId = Long.parseLong(segment);
			// The row id always constrains the delete; a caller clause is wrapped in parentheses
			// so an OR inside it cannot reach other rows, e.g. segment 5 with "enabled=0" gives
			// "_id=5 AND (enabled=0)".
			if(TextUtils.isEmpty(where)){
				where = "_id=" + segment;
			}else{
				where =  "_id=" + segment + " AND (" + where + ")";
			}
			count = db.delete("alarmspro", where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static{
		// "#" matches only a numeric segment, which is why the id parsing above cannot meet
		// letters.
		sURLMatcher.addURI("com.fennobex.svegliaparlanteprofree", "alarmrosamaria", ALARMS);
		sURLMatcher.addURI("com.fennobex.svegliaparlanteprofree", "alarmrosamaria/#", ALARMS_ID);
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		private static final String DATABASE_NAME = "rosamariasvegliapro.db";
		/**
		 * Opening a file with a lower stored version runs onUpgrade with that version and 4.
		 */
		private static final int DATABASE_VERSION = 4;

		public DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			// _id INTEGER PRIMARY KEY aliases SQLite's rowid, so the id returned by insert is the
			// _id used in row URIs.
			db.execSQL("CREATE TABLE alarmspro (_id"
					+ " INTEGER PRIMARY KEY,hour"
					+ " INTEGER, minutes INTEGER, "
					+ "daysofweek INTEGER, "
					+ "alarmtime INTEGER, "
					+ "enabled INTEGER, "
					+ "vibrate INTEGER, "
					+ "message TEXT, "
					+ "alert TEXT, "
					+ "text TEXT, "
					+ "fadein INTEGER, "
					+ "ttsloop INTEGER, "
					+ "volumetts INTEGER, "
					+ "ttsfadein INTEGER, "
					+ "saytime INTEGER, "
					+ "repeattts INTEGER, "
					+ "pitch FLOAT, "
					+ "speed FLOAT, "
					+ "weather INTEGER,"
					+ "city TEXT, "
					+ "degree INTEGER, "
					+ "audiofilename TEXT, "
					+ "audiomsg INTEGER, "
					+ "pathmusicfile STRING, "
					+ "ringtonetype INTEGER, "
					+ "time_format_24 INTEGER,"
					+ "year INTEGER,"
					+ "month INTEGER,"
					+ "dayofmonth INTEGER"
					+ ");");

			// insert two default alarms, disabled
			db.execSQL("INSERT INTO alarmspro" + "("
					+ "hour, "
					+ "minutes, "
					+ "daysofweek, "
					+ "alarmtime, "
					+ "enabled, "
					+ "vibrate, "
					+ "message, "
					+ "alert, "
					+ "text, "
					+ "fadein, "
					+ "ttsloop, "
					+ "volumetts, "
					+ "ttsfadein, "
					+ "saytime, "
					+ "repeattts, "
					+ "pitch, "
					+ "speed, "
					+ "weather, "
					+ "city, "
					+ "degree, "
					+ "audiofilename, "
					+ "audiomsg, "
					+ "pathmusicfile, "
					+ "ringtonetype, "
					+ "time_format_24, "
					
					+ "year, "
					+ "month, "
					+ "dayofmonth)"
					
					+
					" VALUES (8, 30, 31, 0, 0, 1, " +
					"'', '', '', 0, 0, 11, 0, 0, 1," +
					"1,1,0,'',0,'',0,'',0," +
					"1,-1,-1,-1" + ");");
			
			// Second default alarm; it differs from the first only in hour, minutes and
			// daysofweek, and is also inserted with enabled 0.
			db.execSQL("INSERT INTO alarmspro" + "("
					+ "hour, "
					+ "minutes, "
					+ "daysofweek, "
					+ "alarmtime, "
					+ "enabled, "
					+ "vibrate, "
					+ "message, "
					+ "alert, "
					+ "text, "
					+ "fadein, "
					+ "ttsloop, "
					+ "volumetts, "
					+ "ttsfadein, "
					+ "saytime, "
					+ "repeattts, "
					+ "pitch, "
					+ "speed, "
					+ "weather, "
					+ "city, "
					+ "degree, "
					+ "audiofilename, "
					+ "audiomsg, "
					+ "pathmusicfile, "
					+ "ringtonetype, "
					+ "time_format_24, "
					
					+ "year, "
					+ "month, "
					+ "dayofmonth)"
					
					+
					" VALUES (9, 00, 96, 0, 0, 1, " +
					"'', '', '', 0, 0, 11, 0, 0, 1," +
					"1,1,0,'',0,'',0,'',0," +
					"1,-1,-1,-1" + ");");
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int currentVersion){
			// Each branch adds exactly the columns the older schema lacks, with defaults equal to
			// the values onCreate writes into its default rows ('' for text, 0, 1 for
			// time_format_24, -1 for the date fields).
			if(oldVersion == 1 && currentVersion == 4){
				db.execSQL("alter table alarmspro add column "
						+ "audiofilename TEXT NOT NULL DEFAULT '' ");
				db.execSQL("alter table alarmspro add column "
						+ "audiomsg INTEGER NOT NULL DEFAULT '0' ");
				db.execSQL("alter table alarmspro add column "
						+ "pathmusicfile TEXT NOT NULL DEFAULT '' ");
				db.execSQL("alter table alarmspro add column "
						+ "ringtonetype INTEGER NOT NULL DEFAULT '0' ");
				db.execSQL("alter table alarmspro add column "
						+ "time_format_24 INTEGER NOT NULL DEFAULT '1' ");
				
				db.execSQL("alter table alarmspro add column "
						+ "year INTEGER NOT NULL DEFAULT '-1' ");
				db.execSQL("alter table alarmspro add column "
						+ "month INTEGER NOT NULL DEFAULT '-1' ");
				db.execSQL("alter table alarmspro add column "
						+ "dayofmonth INTEGER NOT NULL DEFAULT '-1' ");
			}else if(oldVersion == 2 && currentVersion == 4){
				db.execSQL("alter table alarmspro add column "
						+ "pathmusicfile TEXT NOT NULL DEFAULT '' ");
				db.execSQL("alter table alarmspro add column "
						+ "ringtonetype INTEGER NOT NULL DEFAULT '0' ");
				db.execSQL("alter table alarmspro add column "
						+ "time_format_24 INTEGER NOT NULL DEFAULT '1' ");
				
				db.execSQL("alter table alarmspro add column "
						+ "year INTEGER NOT NULL DEFAULT '-1' ");
				db.execSQL("alter table alarmspro add column "
						+ "month INTEGER NOT NULL DEFAULT '-1' ");
				db.execSQL("alter table alarmspro add column "
						+ "dayofmonth INTEGER NOT NULL DEFAULT '-1' ");
			}else if(oldVersion == 3 && currentVersion == 4){			
				db.execSQL("alter table alarmspro add column "
						+ "year INTEGER NOT NULL DEFAULT '-1' ");
				db.execSQL("alter table alarmspro add column "
						+ "month INTEGER NOT NULL DEFAULT '-1' ");
				db.execSQL("alter table alarmspro add column "
						+ "dayofmonth INTEGER NOT NULL DEFAULT '-1' ");
			}else{
				// Any other version pair drops the table, losing every stored alarm, and recreates
				// it with the two default rows.
				db.execSQL("DROP TABLE IF EXISTS alarmspro");
				onCreate(db);
			}
		}

	}

}
