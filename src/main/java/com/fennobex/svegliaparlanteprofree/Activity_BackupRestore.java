package com.fennobex.svegliaparlanteprofree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fennobex.svegliaparlanteprofree.backup.DirectoryPicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backup copies the alarm database into a folder picked with DirectoryPicker; Restore copies a
 * picked file back over the alarm database, and schedules the restored alarms in place of the old.
 */
public class Activity_BackupRestore extends Activity {

	static final String DATABASE_NAME = "rosamariasvegliapro.db";

	private static final int PICK_BACKUP_FOLDER = 1;
	private static final int PICK_RESTORE_FILE = 2;
	private static final int PERMISSION_REQUEST_CODE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_restore);
		// The backup folder and the copy are on external storage.
		DirectoryPicker.requestStorageAccess(this, PERMISSION_REQUEST_CODE);

		findViewById(R.id.backup_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Activity_BackupRestore.this, DirectoryPicker.class);
				i.putExtra(DirectoryPicker.ONLY_DIRS, true);
				startActivityForResult(i, PICK_BACKUP_FOLDER);
			}
		});
		findViewById(R.id.restore_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Activity_BackupRestore.this, DirectoryPicker.class);
				i.putExtra(DirectoryPicker.ONLY_DIRS, false);
				i.putExtra(DirectoryPicker.RETURN_FILE_ONLY, true);
				startActivityForResult(i, PICK_RESTORE_FILE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		String chosen = data.getStringExtra(DirectoryPicker.CHOSEN_DIRECTORY);
		File database = getDatabasePath(DATABASE_NAME);
		if (requestCode == PICK_RESTORE_FILE) {
			schedule(false);
		}
		// The provider keeps its database open: closing it first writes every change into the
		// file, and its next query reopens the file (a restored one included).
		getContentResolver().call(AlarmPro.Columns.CONTENT_URI, AlarmProviderPro.CLOSE_DATABASE, null, null);
		String msg;
		if (requestCode == PICK_BACKUP_FOLDER) {
			File copy = new File(chosen, DATABASE_NAME);
			msg = copy(database, copy) ? getString(R.string.backup_done, copy.getAbsolutePath())
					: getString(R.string.backup_failed);
		} else {
			msg = getString(copy(new File(chosen), database) ? R.string.restore_done : R.string.restore_failed);
			// After a failed copy the kept alarms are set again. The status-bar sign and the
			// widget's list follow the alarms now stored.
			schedule(true);
			AlarmsPro.initMyStatusBarIcon(this, true, 1);
			getContentResolver().notifyChange(AlarmPro.Columns.CONTENT_URI, null);
		}
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/** Sets each enabled alarm of the database (set), or cancels each of its alarms, snoozes included. */
	private void schedule(boolean set) {
		Cursor c = getContentResolver().query(AlarmPro.Columns.CONTENT_URI, AlarmPro.Columns.ALARM_QUERY_COLUMNS,
				null, null, null);
		while (c.moveToNext()) {
			AlarmPro alarm = new AlarmPro(c);
			if (set) {
				AlarmsPro.setNextAlert(this, alarm);
			} else {
				AlarmsPro.disableAlert(this, alarm);
			}
		}
		c.close();
	}

	private static boolean copy(File from, File to) {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			Log.e("copy " + from + " to " + to + ": " + e);
			return false;
		}
	}
}
