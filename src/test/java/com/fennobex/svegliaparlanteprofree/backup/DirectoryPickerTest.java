/*
 * Robolectric tests that open DirectoryPicker activities from intents, read the listed entries
 * back through the list adapter, and check what the picker shows and returns. Before each test a
 * small tree is created under external storage: a directory with a nested mp3, an upper-case mp3,
 * a text file and a hidden mp3. The second test opens a child picker from a parent's row click,
 * picks a file in it, then hands the child's result back to the parent.
 */
package com.fennobex.svegliaparlanteprofree.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import com.fennobex.svegliaparlanteprofree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerTest {
	private final File root = new File(Environment.getExternalStorageDirectory(), "pick");

	@Before
	public void files() throws IOException {
		new File(root, "Music").mkdirs();
		new File(root, "song.MP3").createNewFile();
		new File(root, "notes.txt").createNewFile();
		new File(root, ".hidden.mp3").createNewFile();
		new File(root, "Music/tune.mp3").createNewFile();
	}

	/**
	 * RETURN_FILE_ONLY is always the opposite of onlyDirs, so a picker that lists files is also
	 * told to return a file.
	 */
	private static Intent options(File start, boolean onlyDirs, boolean hidden, String ext) {
		return new Intent().putExtra(DirectoryPicker.START_DIR, start.getPath()).putExtra(DirectoryPicker.ONLY_DIRS, onlyDirs)
				.putExtra(DirectoryPicker.SHOW_HIDDEN, hidden).putExtra(DirectoryPicker.EXT_FILTER, ext)
				.putExtra(DirectoryPicker.RETURN_FILE_ONLY, !onlyDirs);
	}

	private static DirectoryPicker open(Intent i) {
		return Robolectric.buildActivity(DirectoryPicker.class, i).setup().get();
	}

	/**
	 * Each adapter item is cast to File, so the picker's adapter is expected to hold File objects
	 * in display order.
	 */
	private static List<String> names(DirectoryPicker p) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = p.getListAdapter();
		for (int i = 0; i < a.getCount(); i++) names.add(((File) a.getItem(i)).getName());
		return names;
	}

	@Test
	public void followsItsFilters() {
		// With the ".mp3" filter, song.MP3 is expected to pass despite its case, notes.txt to drop
		// out, and Music to stay because it is a directory.
		assertEquals(List.of("Music"), names(open(options(root, true, false, null))));
		assertEquals(List.of("Music", "song.MP3"), names(open(options(root, false, false, ".mp3"))));
		// The hidden file appears only when SHOW_HIDDEN is true, and the expected order puts the
		// dot name first.
		assertEquals(List.of(".hidden.mp3", "Music", "song.MP3"), names(open(options(root, false, true, ".mp3"))));
	}

	@Test
	public void returnsTheChosenFileThroughTheChain() {
		DirectoryPicker top = open(options(root, false, false, ".mp3"));
		// Choosing while still in the start directory in file mode is expected to show the
		// select_a_file dialog instead of finishing.
		top.findViewById(R.id.btnChoose).performClick();
		assertEquals(top.getString(R.string.select_a_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Row 0 is Music, so the click starts a child picker for that directory.
		shadowOf(top.getListView()).performItemClick(0);
		Intent childIntent = shadowOf(top).getNextStartedActivity();
		DirectoryPicker child = open(childIntent);
		assertEquals(List.of("tune.mp3"), names(child));
		shadowOf(child.getListView()).performItemClick(0);
		child.findViewById(R.id.btnChoose).performClick();
		assertTrue(child.isFinishing());

		// Replays the child's result intent into the parent, which is expected to finish and pass
		// the full path on under CHOSEN_DIRECTORY.
		shadowOf(top).receiveResult(childIntent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
		assertTrue(top.isFinishing());
		assertEquals(new File(root, "Music/tune.mp3").getPath(),
				shadowOf(top).getResultIntent().getStringExtra(DirectoryPicker.CHOSEN_DIRECTORY));
	}
}
