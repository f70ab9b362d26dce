package com.fennobex.svegliaparlanteprofree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks a name for a recorded voice message. Extras: "title", "msg" and "fileName" (the name the
 * field starts with). Result: "save" (true on OK, false on cancel) and "value" (the name typed).
 */
public class SaveAudiodialog extends Activity {

	private EditText mFileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saveaudiodialog);

		Bundle b = getIntent().getExtras();
		String title = null, msg = null, fileName = null;
		if (b != null) {
			title = b.getString("title");
			msg = b.getString("msg");
			fileName = b.getString("fileName");
		}
		if (title != null)
			setTitle(title);
		((TextView) findViewById(R.id.savemsg)).setText(msg);

		mFileName = (EditText) findViewById(R.id.savefilename);
		mFileName.setText(fileName);

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendResult(true);
			}
		});

		findViewById(R.id.revert).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendResult(false);
			}
		});
	}

	private void sendResult(boolean save) {
		Intent result = new Intent();
		result.putExtra("save", save);
		result.putExtra("value", mFileName.getText().toString());
		setResult(RESULT_OK, result);
		finish();
	}
}
