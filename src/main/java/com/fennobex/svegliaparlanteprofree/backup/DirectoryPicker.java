/*
 * Lets the user browse the file system one directory per screen and hands a chosen path back to
 * the screen that started it. Opening a directory starts a fresh instance of this activity with
 * the same option extras and waits for its result; the back button does the same for the parent.
 * When any instance in that chain finishes with RESULT_OK, onActivityResult in the instance below
 * forwards CHOSEN_DIRECTORY through returnDir, so the stack unwinds to the original caller. The
 * file tapped last is kept in chooseFile and filename for the choose button.
 */
package com.fennobex.svegliaparlanteprofree.backup;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fennobex.svegliaparlanteprofree.Activity_BackupRestore;
import com.fennobex.svegliaparlanteprofree.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPicker extends ListActivity {

	/**
	 * Intent extra keys. The option keys are copied onto every child instance so the browsing
	 * options stay the same across directories, and CHOSEN_DIRECTORY carries the result.
	 */
	public static final String START_DIR = "startDir";
	public static final String SHOW_HIDDEN = "showHidden";
	public static final String ONLY_DIRS = "onlyDirs";
	public static final String RETURN_FILE_ONLY = "ret_file_only";
	public static final String CHOSEN_DIRECTORY = "chosenDir";

	/** A screen that opens the picker on external storage asks here for access when it lacks it. */
	public static void requestStorageAccess(Activity caller, int requestCode) {
		// Both permissions are requested together when either one is missing, and nothing is
		// requested when both are already granted; the answer arrives in the caller's
		// onRequestPermissionsResult under requestCode.
		if (ContextCompat.checkSelfPermission(caller, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(caller, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(caller, new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
					requestCode);
		}
	}
	
	public static final String EXT_FILTER = "extension";
	public static final int PICK_DIRECTORY = 43522432;

	private File dir;
	TextView path;
	private boolean showHidden = false;
	/**
	 * Defaults to true, so files are not listed unless the caller passes ONLY_DIRS as false.
	 */
	private boolean onlyDirs = true;
	private boolean ext_filter = false;
	private String ext = null;

	/**
	 * Written by the list click listener and read by the choose button: true once a regular file
	 * was tapped, false again after a directory tap.
	 */
	boolean chooseFile = false;
	String filename = "";

	private boolean ret_file_only = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// obtain passed parameters
		final Bundle bundle = getIntent().getExtras();

		// Fallback start, kept when there are no extras, START_DIR is absent, or it does not name
		// an existing directory, including the null parent sent by the back button at the root.
		this.dir = Environment.getExternalStorageDirectory();
		if (bundle != null) {
			// get start directory path
			String sdir = bundle.getString(START_DIR);
			// get show hidden flag
			this.showHidden = bundle.getBoolean(SHOW_HIDDEN, false);
			// get the onlyDirs flag
			this.onlyDirs = bundle.getBoolean(ONLY_DIRS, true);
			this.ext = bundle.getString(EXT_FILTER);
			this.ret_file_only = bundle.getBoolean(RETURN_FILE_ONLY, false);

			if (this.ext != null)
				this.ext_filter = true;

			// if directory path is not null and it exists then change the start
			// directory
			if (sdir != null) {
				final File f = new File(sdir);
				if (f.isDirectory())
					this.dir = f;
			}
		}
		

		setContentView(R.layout.chooser_list);

		path = (TextView) findViewById(R.id.path);

		if (path != null)
			path.setText(this.dir.getAbsolutePath());

		final Button btnChoose = (Button) findViewById(R.id.btnChoose);
		String name = this.dir.getName();

		// display the name of the current non-root directory
		if (name.length() == 0) {
			name = "/"; // display / if we are at the root directory
		}
		// For example, /storage/emulated/0/Backup gives the label 'Backup'; getName of a root path
		// is empty, hence the "/" substitute.
		btnChoose.setText("'" + name + "'");

		btnChoose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In file mode the result joins the current directory and the last tapped name,
				// e.g. /sdcard/Backup and alarms.xml give /sdcard/Backup/alarms.xml; with no file
				// tapped, a dialog asks for one. Otherwise the current directory itself is
				// returned.
				if (ret_file_only) {
					if (chooseFile) {
						returnDir(dir.getAbsolutePath() + "/" + filename);
					} else {
						new AlertDialog.Builder(DirectoryPicker.this)
								.setMessage(
										getString(R.string.select_a_file))
								.setNegativeButton(android.R.string.ok, null)
								.show();
					}
				} else
					returnDir(dir.getAbsolutePath());

			}
		});

		final Button btnBack = (Button) findViewById(R.id.btnBack);

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Goes up by starting a new picker on the parent rather than finishing, so the
				// chain keeps growing; at the root getParent is null and the new instance starts
				// on external storage.
				String parent = dir.getParent();
				final Intent i = new Intent(DirectoryPicker.this,
						DirectoryPicker.class);
				i.putExtra(START_DIR, parent);
				i.putExtra(SHOW_HIDDEN, showHidden);
				i.putExtra(ONLY_DIRS, onlyDirs);
				i.putExtra(EXT_FILTER, ext);
				i.putExtra(RETURN_FILE_ONLY, ret_file_only);
				startActivityForResult(i, PICK_DIRECTORY);
			}
		});

		final ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		// An unreadable directory leaves the list empty and without an item listener, but both
		// buttons set up above still work.
		if (!this.dir.canRead()) {
			Toast.makeText(getApplicationContext(),
					"Could not read folder contents.", Toast.LENGTH_LONG)
					.show();
			return;
		}
		final ArrayList<File> files = filter(this.dir.listFiles(),
				this.onlyDirs, this.showHidden, this.ext_filter);

		names(files);
		
		setListAdapter(new MyListAdapter(this,R.layout.list_dir_item, files));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A file tap only records the selection and relabels the choose button with its
				// name; a directory tap opens a child picker there with all current options.
				if (!files.get(position).isDirectory()) {
					// File has been chosen - remember it
					filename = files.get(position).getName();

					chooseFile = true;

					btnChoose.setText(files.get(position).getName());
				} else {
					chooseFile = false;
					String newStart = files.get(position).getAbsolutePath();

					final Intent i = new Intent(DirectoryPicker.this,
							DirectoryPicker.class);
					i.putExtra(START_DIR, newStart);
					i.putExtra(SHOW_HIDDEN, showHidden);
					i.putExtra(ONLY_DIRS, onlyDirs);
					i.putExtra(EXT_FILTER, ext);
					i.putExtra(RETURN_FILE_ONLY, ret_file_only);

					startActivityForResult(i, PICK_DIRECTORY);
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that returned RESULT_OK set CHOSEN_DIRECTORY through returnDir, so the value is
		// passed straight down; a cancelled child leaves this instance open on its own directory.
		if (requestCode == PICK_DIRECTORY) {
			if (resultCode == RESULT_OK) {
				// obtain the returned value and pass it to the previous
				// activity in the stack
				final Bundle bundle = data.getExtras();
				this.returnDir((String) bundle.get(CHOSEN_DIRECTORY));
			}
		}
	}

	/**
	 * Ends this instance with the path, delivered to whichever instance or caller launched it.
	 */
	private void returnDir(String path) {
		final Intent i = new Intent();
		i.putExtra(CHOSEN_DIRECTORY, path);
		setResult(RESULT_OK, i);
		finish();
	}

	//filtra i file: solo cartelle, file nascosti ed estensione richiesta
		public ArrayList<File> filter(File[] files, boolean onlyDirs,boolean showHidden, boolean extFilter) {

			final ArrayList<File> filtered = new ArrayList<File>();
			// Checks run in order: non-directories dropped when onlyDirs is set, hidden entries
			// dropped unless showHidden, and with extFilter a regular file must end with ext
			// ignoring case (".xml" keeps Alarms.XML); directories are never checked against ext.
			for (File file : files) {
				if (onlyDirs && !file.isDirectory()) {
					continue;
				}
				if (!showHidden && file.isHidden()) {
					continue;
				}
				if (extFilter && file.isFile()) {
					if (!file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
						continue;
					}
				}
				
				filtered.add(file);

			}
			// File ordering compares whole paths, and since every entry shares one parent this
			// sorts by name.
			Collections.sort(filtered);
		
			return filtered;
		}

	//prendo i nomi dei file selezionati inmettendoli in un array.
	public String[] names(ArrayList<File> files) {

		final String[] list = new String[files.size()];
		int idx = 0;
		for (File file : files) {
			list[idx++] = file.getName();

		}
		return list;
	}



     public class MyListAdapter extends ArrayAdapter<File>{
    	ArrayList<File> myFiles;
    	Context myContext;
    	public MyListAdapter(Context context, int textViewResourceId ,ArrayList<File> objects) {
    		super(context, textViewResourceId,objects);
    		myContext = context;
    		myFiles = objects;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent){
    		final LayoutInflater inflater = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// A new row is inflated for every position and convertView is not reused; the icon
    		// depends only on whether the entry is a directory.
    		View view=   inflater.inflate(R.layout.list_dir_item, parent,false);
     		 TextView fileV = (TextView )view.findViewById(R.id.id_file);
    		 File fileV1 = myFiles.get(position);
    		 fileV.setText(fileV1.getName());
    		 ImageView fileIcon = (ImageView)view.findViewById(R.id.Icon_file);
    		 if(fileV1.isDirectory()){
    		 fileIcon.setImageResource(R.drawable.ic_dir);
    		 }else
    		  fileIcon.setImageResource(R.drawable.ic_file);   
    	   return view;
    	}
   }
     
     class OnlyExt implements FilenameFilter {
    		String ext;

    		public OnlyExt(String ext) {
    			this.ext = ext;
    		}

    		public boolean accept(File dir, String name) {
    			if (dir.isDirectory()) {
    				return true;
    			} else {
    				return (dir.getName().toLowerCase()
    						.endsWith(ext.toLowerCase()));
    			}

    		}
    	}
     public void onClickBack(View v) {
 		// Starts a new Activity_BackupRestore screen instead of finishing, so no CHOSEN_DIRECTORY
 		// result is set on this path.
 		startActivity(new Intent(this, Activity_BackupRestore.class ));
 	}




}
