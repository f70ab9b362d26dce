package com.fennobex.svegliaparlanteprofree;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.fennobex.svegliaparlanteprofree.backup.DirectoryPicker;

import java.io.File;

/**
 * Chooses the alarm sound. Extras in and out: "type" (0 a ringtone Uri, 1 a music file, 2 a random
 * file of a folder), "uri" (type 0, null for silent) and "filename" (the file or folder path of
 * types 1 and 2). A picker left without a choice keeps this screen open; Cancel returns nothing.
 */
public class MusicOrRingtonePref extends Activity {

	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_MUSIC_FILE = 2;
	private static final int REQUEST_FOLDER = 3;
	private static final int PERMISSION_REQUEST_CODE = 4;

	private int type = 0;
	private Uri uri = null;
	private String filename = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicorringtonepref);
		// The music files and folders are picked on external storage.
		DirectoryPicker.requestStorageAccess(this, PERMISSION_REQUEST_CODE);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			type = b.getInt("type");
			uri = (Uri) b.get("uri");
			filename = b.getString("filename");
		}

		findViewById(R.id.btnringtone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, type == 0 ? uri : null);
				startActivityForResult(intent, REQUEST_RINGTONE);
			}
		});

		findViewById(R.id.btnmusicfile).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPicker(false, REQUEST_MUSIC_FILE);
			}
		});

		findViewById(R.id.btnrandomfolder).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPicker(true, REQUEST_FOLDER);
			}
		});

		findViewById(R.id.revert).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Opens DirectoryPicker in folder mode, or in file mode (files listed, the tapped file
	 * returned). It starts in the folder of the current choice, else at the storage root.
	 */
	private void openPicker(boolean onlyDirs, int requestCode) {
		Intent intent = new Intent(this, DirectoryPicker.class);
		if (filename != null && filename.length() > 0) {
			if (type == 2)
				intent.putExtra(DirectoryPicker.START_DIR, filename);
			else if (type == 1)
				intent.putExtra(DirectoryPicker.START_DIR, new File(filename).getParent());
		}
		intent.putExtra(DirectoryPicker.ONLY_DIRS, onlyDirs);
		intent.putExtra(DirectoryPicker.RETURN_FILE_ONLY, !onlyDirs);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null)
			return;
		Intent result = new Intent();
		if (requestCode == REQUEST_RINGTONE) {
			result.putExtra("type", 0);
			result.putExtra("uri", (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
		} else if (requestCode == REQUEST_MUSIC_FILE || requestCode == REQUEST_FOLDER) {
			result.putExtra("type", requestCode == REQUEST_MUSIC_FILE ? 1 : 2);
			result.putExtra("filename", data.getStringExtra(DirectoryPicker.CHOSEN_DIRECTORY));
		} else {
			return;
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
