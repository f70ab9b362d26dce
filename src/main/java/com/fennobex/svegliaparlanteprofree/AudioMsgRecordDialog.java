/*
 * Records a voice message from the microphone into one fixed scratch file on external storage,
 * lets the user name it, and copies it into a message folder. It can also list, play and delete
 * saved messages, and finally hands the chosen file name and a has-message flag back to the
 * starting activity. The record button toggles startRecording and stopRecording. A successful stop
 * opens a naming activity, whose reply reaches onActivityResult, which calls copyfile to copy the
 * scratch file under that name. Handlers share the flags mStartRecording, play and audiomsg, plus
 * audiofilename and the file-name label. Permission and storage checks decide which buttons are
 * enabled, and playback volume is set on the music stream and restored in onStop.
 */
package com.fennobex.svegliaparlanteprofree;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioMsgRecordDialog extends Activity {
	    private static final String LOG_TAG = "AudioRecord";
	    private static final int PERMISSION_REQUEST_CODE = 200;
	    private static final int REQUEST_CODE_SAVE = 1;
	    /**
	     * Return values of checkingSD; only SD_AVAILABLE leads onCreate to build the storage paths
	     * and create folders.
	     */
	    public static final int SD_AVAILABLE = 1;
	    public static final int SD_NOT_AVAILABLE = 0;
	    public static final int SD_READ_ONLY = 2;
	    /**
	     * Used for the scratch file name, the filter of the Open list and saved names; setAsAlarm
	     * strips four characters from names, which matches this four-character extension.
	     */
	    public static String estensione=".3gp";
	    /**
	     * Static scratch path set in the constructor; every recording overwrites this one file,
	     * and onActivityResult copies it from completePathDir+defaultName, built from the same
	     * storage root, directory and name.
	     */
	    private static String mFileName;      
	    public static String pathDir= "/SvegliaParlantePro/"; 
	    public static String defaultName = "/vocaldescr"+estensione;
	    /**
	     * Folder of saved messages under the storage root; the Open list, play and delete all
	     * build their paths as root plus this plus the name shown in the label.
	     */
	    public static String pathFilesSubDir= pathDir+"VocalMsg/";
	    private ImageButton mRecordButton = null;
	    private MediaRecorder mRecorder = null;	    
	    private Button mPlayButton = null;
	    private MediaPlayer mPlayer = null;
	    private EditText phrasetxt;
	    private Button mSaveFile=null;
	    private Button mOpenBtn = null;	    
		private ImageButton mDeleteFileBtn= null;
		private ImageButton mPlayBtnImg = null;
			    
	    /**
	     * True only when the message folder exists or was just made; onActivityResult refuses to
	     * save without it.
	     */
	    private boolean folderAvailable=false;
	    private int sd = 0;
	    private String completePathDir;
	    private String completePathFilesSubDir;
	    private String completePathRingtones;
	    private String completePathAlarms;
	    private String completePathNotifications; 
	    private boolean mRecorderPrepare=false;
	    private boolean folderAlarmsAvailable=false;
	    private boolean folderRingtonesAvailable=false;
	    private boolean folderNotificationsAvailable=false;    
	    private String newName = "/newvocaldescr"+estensione;
	    /**
	     * Relative to the storage root; onCreate and onRequestPermissionsResult create these
	     * folders only when storage is mounted writable.
	     */
	    private String pathRingtones = "/media/audio/ringtones/";
	    private String pathAlarms =  "/media/audio/alarms/";
	    private String pathNotifications = "/media/audio/notifications/";
	    private String phrasetxt_original;
	    private Button mPhraseOkBtn;
	    /**
	     * True when the play button shows play and the next press starts playback; false while a
	     * file is playing.
	     */
	    private boolean play = true;
	    private Button mSaveBtn;
	    private Button mRevertBtn;
	    private TextView audiofilenametxt;
	    private Uri audiouri = null;
	    /**
	     * Working copies returned by saveValue; the _original values come from the launching
	     * intent and are not changed afterwards.
	     */
	    private boolean audiomsg = false;
	    private boolean audiomsg_original = false;
	    private String audiofilename = "";
	    private String audiofilename_original ="";
	    /**
	     * Music stream level applied when playback starts and while the seek bar moves; read from
	     * preferences with a default of 20.
	     */
	    private int volume = 0;
	    private int maxVol = 15;
	    AudioManager am;
	    /**
	     * Music stream level found at start, put back in onStop so playing here leaves the system
	     * volume as it was.
	     */
	    private int amStreamMusicVol = 10;
	    /**
	     * Passed to the naming activity as the proposed file name.
	     */
	    private String eventTitle="";
	    
	    
	/**
	 * Keeps names that end with ext, compared case-sensitively, so a name ending in upper-case
	 * ".3GP" is not listed.
	 */
	class OnlyExt implements FilenameFilter {
	     String ext;
	      
	     public OnlyExt(String ext) {
	        this.ext = ext;
	    }

	     @Override
	     public boolean accept(File dir, String name) {
	        return name.endsWith(ext);
	     }
	    }
	    
	 /**
	  * Runs before onCreate and resolves the external storage root here, without checking whether
	  * storage is mounted.
	  */
	 public AudioMsgRecordDialog() {
	        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
	        mFileName += pathDir+defaultName;     
	    }
	   
	    /**
	     * true records and false stops; the click handler flips mStartRecording only after this
	     * returns.
	     */
	    private void onRecord(boolean start) {
	        if (start) {
	            startRecording();
	        } else {
	            stopRecording();
	        }
	        
	    }

	    private void onPlay(boolean start,String path) {
	      if (start) {
	          startPlaying(path);
	      } else {
	          stopPlaying();
	      }
	    
	    }
	    
	    private void startPlaying(String path) {
	    	 	
	    	// A new player per start; the field is replaced, so stopPlaying and the lifecycle
	    	// methods only see the latest one.
	    	mPlayer = new MediaPlayer();
	    	
	    	// Open stays disabled while playing so another file cannot be started over this one;
	    	// completion, failure and stopPlaying re-enable it.
	    	mOpenBtn.setEnabled(false);
	    	
	    	 // Natural end of the file: release the player and put the button back to play so the
	    	 // next press starts again.
	    	 mPlayer.setOnCompletionListener(new OnCompletionListener() {
	             @Override
	             public void onCompletion(MediaPlayer mp) {
	                 
	            	 mPlayer.stop();
        			 mPlayer.release();
        			 mPlayBtnImg.setImageResource(R.drawable.playbtn);
        			 mOpenBtn.setEnabled(true);
        			 play=true;
	             }
	         });
	    
	    	try {
	            mPlayer.setDataSource(path);
	            mPlayer.prepare();
	            
	            // The level is set on the whole music stream just before start; onStop restores
	            // amStreamMusicVol.
	            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	            
	            mPlayer.start();
	            
	        } catch (IOException e) {
	        	
	        	// The caller already switched the icon to stop and play to false, so a failed
	        	// start switches both back.
	        	mPlayBtnImg.setImageResource(R.drawable.playbtn);
	        	mOpenBtn.setEnabled(true);
	        	play=true;
	        	try{
	        		mPlayer.stop();
	        		mPlayer.release();
	        	}catch(Exception e1){mPlayer.reset();mPlayer.release();}
	        	
	            Toast.makeText(this, getString(R.string.file_error), Toast.LENGTH_LONG).show();
	        }
	    }

	    /**
	     * Releases without stop and clears the field, so onPause and onStop then skip it.
	     */
	    private void stopPlaying() {
	    	if(mPlayer!=null){
	        mPlayer.release();
	        mPlayer = null;
	    	}
	    	mOpenBtn.setEnabled(true);
	    }

	    
	    /**
	     * Any leftover recorder, such as one whose stop threw, is released first. The setters keep
	     * MediaRecorder's required order: source, format, file, then encoder. On a prepare failure
	     * it flips mStartRecording, and the click handler flips it once more. Trace: the flag is
	     * true, the press calls this, which fails and sets the flag to false; the handler sees
	     * false, shows the record icon and sets the flag back to true, so the next press tries to
	     * record again.
	     */
	    private void startRecording() {
	        if (mRecorder != null) {
	            mRecorder.release();
	        }
	        mRecorder = new MediaRecorder();
	        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        mRecorder.setOutputFile(mFileName);
	        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

	        try {
	            mRecorder.prepare();
	            mRecorder.start();
	        } catch (IOException e) {
	        	String msg = getString(R.string.recorder_error);
	        	Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
	        	mRecordButton.setImageResource(R.drawable.recbtn);
	        	 mStartRecording = !mStartRecording;
	        }
    
	       
	    }
	  
	    
	/**
	 * Called from the record button and from Save, each of which flips mStartRecording itself.
	 * MediaRecorder.stop throws when nothing was captured, for example when stop comes right after
	 * start; then only a toast appears.
	 */
	private void stopRecording() {
		if(mRecorder!=null){
	        try{
	        	 mRecorder.stop();
	        	 mRecorder.release();
	             mRecorder = null;
	             // The name dialog opens only after stop succeeds. If stop throws, mRecorder stays
	             // set and the next startRecording or onPause releases it.
	             openSaveDialog();
	        }catch(Exception e){
	        	String msg = getString(R.string.recorder_error);
	        	Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
	        }
	        }
	    }
   /**
    * true means the next record press starts a recording; false while recording. Save reads it to
    * choose between stopping and returning.
    */
   boolean mStartRecording = true;
   private void requestPermission() {
       // The order read, write, record is relied on by onRequestPermissionsResult, which reads
       // grantResults by position.
       ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE,RECORD_AUDIO},PERMISSION_REQUEST_CODE);
   }
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        //Rimuovo titolo
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio_record_dialog);
		
		// The launching intent must carry extras, since they are read without a null check; the
		// keys are audiomsg, audiofilename and title.
		Bundle extras = getIntent().getExtras();
		audiomsg_original = extras.getBoolean("audiomsg");
        audiofilename_original = extras.getString("audiofilename");
        eventTitle = extras.getString("title");
		
        SharedPreferences prefs;
		prefs = getSharedPreferences("SvegliaPro", 0);
		volume = prefs.getInt("volume_button_setting", 20);

		am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		amStreamMusicVol  = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    
		// Revert finishes without setResult, so changes to these working copies are not returned.
		audiomsg = audiomsg_original;
		audiofilename = audiofilename_original;
		
        mRecordButton = (ImageButton) findViewById(R.id.recording);
        // Disabled until the permission and storage checks below turn it on.
        mRecordButton.setEnabled(false);
        mRecordButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The flag is read before it is flipped. On the first press it is true, so
                // recording starts, the icon becomes stop and the flag becomes false.
                onRecord(mStartRecording);
                if (mStartRecording) {
                	mRecordButton.setImageResource(R.drawable.stoprecbtn);
                } else {
                   mRecordButton.setImageResource(R.drawable.recbtn);
                }
                mStartRecording = !mStartRecording;
            }
        });
                        
        
        
        mOpenBtn = (Button) findViewById(R.id.open);
        mOpenBtn.setOnClickListener(new View.OnClickListener() {
 	       public void onClick(View v) {
 	        String pathdir = Environment.getExternalStorageDirectory().toString();
 	        OnlyExt filter = new OnlyExt(estensione);
 	        
 	        // Only names ending with the extension in the message folder are offered.
 	        String[] fileList= new File(pathdir+pathFilesSubDir).list(filter);

 	        AlertDialog.Builder  builder = new AlertDialog.Builder(AudioMsgRecordDialog.this);
 	        builder.setTitle(getString(R.string.chooseafile));
 	     
 	        builder.setItems(fileList, new DialogInterface.OnClickListener() {
 	    
 	    	 public void onClick(DialogInterface dialog, int which) {
 	    		 // Choosing a file makes it the current message and starts playing it at once,
 	    		 // with the button already in its stop state.
 	    		 audiofilename = fileList[which];
 	    		 String selectedfile = Environment.getExternalStorageDirectory().getAbsolutePath() + pathFilesSubDir +audiofilename;
 	    		 audiofilenametxt.setText(audiofilename);
 	    		audiomsg=true;
				mPlayBtnImg.setImageResource(R.drawable.stopbtn);
				play=false;
 	    		onPlay(true,selectedfile);
 	         }
 	        });
 	        AlertDialog alert = builder.create();
 	        alert.show(); 
 	       }
 	       });
        
        mPlayBtnImg = (ImageButton) findViewById(R.id.playbtnimg);
        mPlayBtnImg.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	           	
            	// Acts only when the label holds a name; when storage fails the label shows an
            	// error text, but this button is disabled then.
            	if(audiofilenametxt.getText()!=null && audiofilenametxt.getText().length()>0){
            	String audiofile = Environment.getExternalStorageDirectory().getAbsolutePath()+pathFilesSubDir+audiofilenametxt.getText();
            	
                // play true starts and false stops. The flag is flipped before onPlay runs, so a
                // failed start can put the icon and the flag back.
                if (play) {
                	//Play
                	mPlayBtnImg.setImageResource(R.drawable.stopbtn);
                	play = false;
                } else {
                   //Stop
                	mPlayBtnImg.setImageResource(R.drawable.playbtn);
                	play=true;
                	}
                // play was just flipped, so !play is the action asked for: from idle play goes
                // true to false, and onPlay(true) starts.
                onPlay(!play,audiofile);
            	}
                
            }
        });
       
        mSaveBtn = (Button) findViewById(R.id.save);
        mSaveBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	
            	// While recording, Save does the record button's work: the inner test always takes
            	// its else branch here, showing the record icon and setting the flag to true.
            	// stopRecording then opens the naming activity. When not recording, it returns the
            	// result and closes.
            	if(!mStartRecording){
            		if (mStartRecording) {
                    	mRecordButton.setImageResource(R.drawable.stoprecbtn);
                    } else {
                       mRecordButton.setImageResource(R.drawable.recbtn);
                    }
                    mStartRecording = !mStartRecording;
            		
            		stopRecording();	
            	}else{
            		saveValue();
            		finish();
            	}
                
            }
        });
        mRevertBtn = (Button) findViewById(R.id.revert);
        mRevertBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
        
        audiofilenametxt = (TextView) findViewById(R.id.txtaudiofilename);
        audiofilenametxt.setText(audiofilename_original);
        
        mDeleteFileBtn = (ImageButton) findViewById(R.id.deletebtn);
        mDeleteFileBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	
            	if(audiofilenametxt.getText()!=null && audiofilenametxt.getText().length()>0){
            		
            		 final AlertDialog.Builder builder = new AlertDialog.Builder(AudioMsgRecordDialog.this);
                     builder.setMessage(getString(R.string.dialog_file_delete_message)+ " "+ 
                     audiofilenametxt.getText() +"?")
                            .setTitle(audiofilenametxt.getText())
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, final int id) {
                                        	 // The path comes from the label text; the working
                                        	 // name, label and flag are cleared whether or not the
                                        	 // delete succeeded.
                                        	 String deletefilename = Environment.getExternalStorageDirectory().getAbsolutePath() + pathFilesSubDir+audiofilenametxt.getText();
                                        	 deleteAudiofile(deletefilename);
                                        	 audiofilenametxt.setText("");
                                        	 audiofilename = "";
                                        	 audiomsg=false;
                                        	 dialog.dismiss();
                                         }
                                    })
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, final int id) {
                                              dialog.dismiss();
                                         }
                                    });
                     final AlertDialog alert = builder.create();
                     alert.show();
            		
            		
            	}
            }
        });
        
		SeekBar volumeseekBar = (SeekBar) findViewById(R.id.seekvolume);
		volumeseekBar.setMax(maxVol);
		// SeekBar clamps progress to maxVol, so a stored value above the stream maximum shows as
		// full.
		volumeseekBar.setProgress(volume);
		volumeseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onProgressChanged(SeekBar seekBarok, int progress, boolean fromUser) {
		    	volume = progress;
		    	// Without a player the level is only stored, and startPlaying applies it at the
		    	// next start.
		    	if (mPlayer != null) 
		    	{
		    		try {
		    			am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0); 
		    		} catch (IllegalStateException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    }

		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }

		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		});
        
            // From API 23 the three permissions are granted at run time, and the controls are
            // enabled only if all are held; below that they are granted at install.
            if (Build.VERSION.SDK_INT >= 23) {
            	int result = ContextCompat.checkSelfPermission(getApplicationContext(),READ_EXTERNAL_STORAGE);
              	int result1 = ContextCompat.checkSelfPermission(getApplicationContext(),WRITE_EXTERNAL_STORAGE);
              	int result2 = ContextCompat.checkSelfPermission(getApplicationContext(),RECORD_AUDIO);
              	if(result==PackageManager.PERMISSION_GRANTED && result1==PackageManager.PERMISSION_GRANTED && result2==PackageManager.PERMISSION_GRANTED){
                	 //ok
              		mPlayBtnImg.setEnabled(true);
                    mPlayBtnImg.setImageResource(R.drawable.playbtn);
                    
                    mRecordButton.setEnabled(true);
                    mRecordButton.setImageResource(R.drawable.recbtn);
                    
                    mDeleteFileBtn.setEnabled(true);
                    mDeleteFileBtn.setImageResource(R.drawable.delete);
                    
                    mOpenBtn.setEnabled(true);
                    mOpenBtn.setBackgroundResource(R.drawable.btn_green);
                	
                    audiofilenametxt.setTextColor(getResources().getColor(R.color.mygreen));
                	
             	}else{
             		//permissions missing
             		mPlayBtnImg.setEnabled(false);
                    mPlayBtnImg.setImageResource(R.drawable.playdis);
                    
                    mRecordButton.setEnabled(false);
                    mRecordButton.setImageResource(R.drawable.recbtndis);  
                    
                    mDeleteFileBtn.setEnabled(false);
                    mDeleteFileBtn.setImageResource(R.drawable.deletedis);  
                    
                    mOpenBtn.setEnabled(false);
                    mOpenBtn.setBackgroundResource(R.drawable.btn_grey);
   
             		requestPermission(); }
               
            }else{
            	mPlayBtnImg.setEnabled(true);
                mPlayBtnImg.setImageResource(R.drawable.playbtn);
                
                mRecordButton.setEnabled(true);
                mRecordButton.setImageResource(R.drawable.recbtn);
                
                mDeleteFileBtn.setEnabled(true);
                mDeleteFileBtn.setImageResource(R.drawable.delete);
                
                mOpenBtn.setEnabled(true);
                mOpenBtn.setBackgroundResource(R.drawable.btn_green);
            	
                audiofilenametxt.setTextColor(getResources().getColor(R.color.mygreen));
            	
            }
       
        
        
		//Check on SD
		sd = checkingSD();

		//Check del Default Filder
		if(sd==SD_AVAILABLE){		
			
			String pathdir = Environment.getExternalStorageDirectory().toString();
			
			completePathDir = pathdir + pathDir;
			completePathFilesSubDir = pathdir + pathFilesSubDir;
			completePathRingtones = pathdir  + pathRingtones;
			completePathAlarms = pathdir + pathAlarms; 
			completePathNotifications = pathdir  + pathNotifications; 
			// Only the message folder decides folderAvailable; the alarm, ringtone and
			// notification folders are tracked separately below.
			folderAvailable = createFolder(completePathFilesSubDir);
			
		}	  
		else{	    		
			String msg = getString(R.string.sd_not_available);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			audiofilenametxt.setText(getString(R.string.sd_not_available));
			mPlayBtnImg.setEnabled(false);
            mPlayBtnImg.setImageResource(R.drawable.playdis);
           
            mRecordButton.setEnabled(false);
            mRecordButton.setImageResource(R.drawable.recbtndis);  
            
            mDeleteFileBtn.setEnabled(false);
            mDeleteFileBtn.setImageResource(R.drawable.deletedis);  
			
            mOpenBtn.setEnabled(false);
            mOpenBtn.setBackgroundResource(R.drawable.btn_grey);

            

		}
		// Covers both an unmounted storage and a failure to make the message folder, showing the
		// folder error toast and disabling every control.
		if(folderAvailable==false || sd!=SD_AVAILABLE){
			
			String msg = getString(R.string.folder_not_created);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			audiofilenametxt.setText(getString(R.string.sd_not_available));
			mPlayBtnImg.setEnabled(false);
            mPlayBtnImg.setImageResource(R.drawable.playdis);
           
            mRecordButton.setEnabled(false);
            mRecordButton.setImageResource(R.drawable.recbtndis);  
            
            mDeleteFileBtn.setEnabled(false);
            mDeleteFileBtn.setImageResource(R.drawable.deletedis);  
            
            mOpenBtn.setEnabled(false);
            mOpenBtn.setBackgroundResource(R.drawable.btn_grey);
		}
		if(sd==SD_AVAILABLE){
		folderAlarmsAvailable = createFolder(completePathAlarms);
		}    
		if(sd==SD_AVAILABLE){
			folderRingtonesAvailable = createFolder(completePathRingtones);
			}  
		if(sd==SD_AVAILABLE){
			folderNotificationsAvailable = createFolder(completePathNotifications);
			}  
		
    }

   

    /**
     * Releases both without stop, so a recording in progress ends here without the naming
     * activity. mStartRecording may stay false; the next record press then runs stopRecording on a
     * null recorder, which does nothing, and flips the flag back.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
   

	
    /**
	  * verifica la presenza della SD
	  * @return 0 se la SD non e' disponibile, 1 se disponibile in WR, 2 se disponibile in RO
	  */
    public int checkingSD(){
        // Mounted maps to 1, mounted read-only to 2, and any other state to 0.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {          
            return SD_AVAILABLE;          
        }
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {            
            return SD_READ_ONLY;          
        }        
        return SD_NOT_AVAILABLE;
    } 
    
    
    /**
	   * crea i path necessari
	   * @param pathname : percorso che deve esistere o essere creato
	   * @return FALSE se non esiste e non riesce a creare, TRUE altrimenti
	   */
	 public boolean createFolder(String pathname){
		 // true when the path already exists or mkdirs creates it together with any missing
		 // parents; an exception from either call gives false.
		 boolean res = false;
		 try {
			 
	    	File folder = new File(pathname);
	    	if(!folder.exists()){
	            if(folder.mkdirs()){
	            	res = true;
		        }
			}else{
				res = true;
			}
	     } catch (Exception e) { 
	    	 res = false;
	    	 
	    }
	     return res;
	}
	 
	 /**
	  * srFile is the scratch file, dtFile the target and f the name to show. A new target is
	  * copied at once. An existing one triggers a question: Yes overwrites, No opens the naming
	  * activity again, whose reply comes back through onActivityResult to this method.
	  */
	 private void copyfile(String srFile, String dtFile, String f) {
			try{
				File f1 = new File(srFile);
				File f2 = new File(dtFile);

				if (f2.exists()==false)	{
					try (InputStream in = new FileInputStream(f1);
							OutputStream out = new FileOutputStream(f2,true)) {
						byte[] buf = new byte[1024];
						int len;

						// read returns -1 at end of file, which ends the loop; each pass writes
						// only the len bytes read.
						while ((len = in.read(buf)) > 0){
							out.write(buf, 0, len);
						}
					}
					audiofilename = f;
					audiofilenametxt.setText(f);
					String msg = getString(R.string.file_saved);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					audiomsg=true;
				}else{

					// The flag stays false while the question is open and is set again only if the
					// overwrite succeeds, so Back or Save meanwhile reports no message.
					audiomsg=false;
					AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
					messageBox.setMessage(getString(R.string.dialog_file_exists_message))
					.setTitle(R.string.dialog_file_exists_title)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int id) {
							try{
								try (InputStream inn = new FileInputStream(f1);
										OutputStream outt = new FileOutputStream(f2,false)) {
									byte[] buff = new byte[1024];
									int leen;

									while ((leen = inn.read(buff)) > 0){
										outt.write(buff, 0, leen);
									}
								}
								audiofilename = f;
								audiofilenametxt.setText(f);
								String msg = getString(R.string.file_saved);
								Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
								audiomsg=true;
								}catch(Exception e){
									audiofilename = "";
									audiofilenametxt.setText(getString(R.string.error));
									audiomsg=false;
								}
								dialog.dismiss();
						}
					})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, final int id) {
							// This reopen passes no fileName extra, so the naming activity gets no
							// proposed name.
							Intent intent = new Intent(AudioMsgRecordDialog.this, SaveAudiodialog.class);
	                		intent.putExtra("title", getString(R.string.save));
	        				intent.putExtra("msg", getString(R.string.saveasdialogmsg));
	        				startActivityForResult(intent, REQUEST_CODE_SAVE);
							dialog.dismiss();
						}
					});
					AlertDialog alert = messageBox.create();
					alert.show(); 

				}
			}catch(FileNotFoundException ex){
				audiofilename = "";
				audiofilenametxt.setText(getString(R.string.error));
				audiomsg=false;
			}catch(IOException ex){
				audiofilename = "";
				audiofilenametxt.setText(getString(R.string.error));
				audiomsg=false;
			}
		}
		
		/**
		 * Cancel has no listener and just closes the dialog.
		 */
		private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		    new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert)
		            .setMessage(message)
		            .setPositiveButton(R.string.ok, okListener)
		            .setNegativeButton(R.string.cancel, null)
		            .create()
		            .show();
		}
		
		
		
		 /**
		  * The rationale test covers only the two storage permissions. When either should be
		  * explained, OK asks again; otherwise, as after a choice not to be asked again, the
		  * dialog offers to open the app's settings page.
		  */
		 public void showrequestormessage(){
			 
			 if (    ActivityCompat.shouldShowRequestPermissionRationale(AudioMsgRecordDialog.this, READ_EXTERNAL_STORAGE)
			       || ActivityCompat.shouldShowRequestPermissionRationale(AudioMsgRecordDialog.this, WRITE_EXTERNAL_STORAGE)) {
			      
			    	 showMessageOKCancel(getString(R.string.allowPermissions),
		                         new DialogInterface.OnClickListener() {
		                           @Override
		                           public void onClick(DialogInterface dialog, int which) {
		                        	   if (Build.VERSION.SDK_INT >= 23) {
		                        		   requestPermission();}
		                           
		                         }
		                       });
		                       return;
		     
			  }else{    
				  showMessageSINoImpostazioni("L'applicazione potrebbe non funzionare bene e alcune funzionalit\u00e0 potrebbero essere disattivate. Vai in impostazioni e concedi tutti i permessi",new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int which) {
			        	  
			       }
			       }); 
		      return;
		    	    
		     }
			 
		 }
		 
		 /**
		  * Yes opens this package's details page in system settings in a new task; No runs
		  * noListener, which is empty where it is used here.
		  */
		 private void showMessageSINoImpostazioni(String message, DialogInterface.OnClickListener noListener) {
			    new AlertDialog.Builder(this,android.R.style.Theme_Material_Light_Dialog_Alert)
			            .setMessage(message)
			             .setNegativeButton(R.string.no, noListener)
			            .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int which) { 
	    	            	   
	    	            	Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
	    	            	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	            	startActivity(i);
	    	                        
	    	                         }
	    	             })
			            .create()
			            .show();
			}
		 
		 
		 @Override
		 public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		             // Expects three results in requestPermission's order. An empty array, as from
		             // an interrupted request, is ignored and the controls stay disabled. Any
		             // denial leads to showrequestormessage, while a full grant enables the
		             // controls.
		             if (grantResults.length > 0 ) {
		                 // read external storage, write external storage, record audio
		            	 boolean perm0 = grantResults[0] == PackageManager.PERMISSION_GRANTED;
		                 boolean perm1 = grantResults[1]== PackageManager.PERMISSION_GRANTED;
		                 boolean perm2 = grantResults[2]== PackageManager.PERMISSION_GRANTED;
		                 //controllare tutte le permission, se una non ce l'ha, rifare la domanda
		                 boolean granted[] = {perm0,perm1,perm2};
		                boolean controllo = true;
		               for(int i=0;i<granted.length;i++)
		                {
		                 if(granted[i] == false){
		                	
		                	 controllo = false; 
		                 }
		                }
		              
		                 if (controllo == false){
		                	 showrequestormessage();
		                 }
		                 else {
		                   
		                	    mPlayBtnImg.setEnabled(true);
		                        mPlayBtnImg.setImageResource(R.drawable.playbtn);
		                        
		                        mRecordButton.setEnabled(true);
		                        mRecordButton.setImageResource(R.drawable.recbtn);  
		                       
		                        mDeleteFileBtn.setEnabled(true);
		                        mDeleteFileBtn.setImageResource(R.drawable.delete);  
		                        
		                        mOpenBtn.setEnabled(true);
		                        mOpenBtn.setBackgroundResource(R.drawable.btn_green);
		                        
		                        audiofilenametxt.setTextColor(getResources().getColor(R.color.mygreen));
		                        
		                        // The folders could not be made before storage access was granted.
		                        if(sd==SD_AVAILABLE){
		                        	folderAvailable = createFolder(completePathFilesSubDir);
		                        	folderAlarmsAvailable = createFolder(completePathAlarms);
		                        	folderRingtonesAvailable = createFolder(completePathRingtones);
		                        	folderNotificationsAvailable = createFolder(completePathNotifications);
		                        }
		                    
		                }
		             }
		 }
		    
		    
		    @Override
		    protected void onActivityResult(int requestCode, int resultCode, Intent data){
				// A cancelled naming activity may send no Intent; the exception from reading it
				// lands in the catch, which clears audiomsg.
				if (requestCode == REQUEST_CODE_SAVE) {
					try{
						Boolean save = data.getBooleanExtra("save", false); 
						String value = data.getStringExtra("value");
						if(save){
							if((value != null)&&(value.length() > 0)) {
								if(folderAvailable == true){
									// Example: the name "wake" gives f = "wake.3gp", copied from
									// the scratch file to the message folder as wake.3gp.
									String f = value+estensione;		
									copyfile(completePathDir+defaultName,completePathFilesSubDir+f,f);
								
								}else{
									//Send couldn't save the file.
									String msg = getString(R.string.file_not_saved_error);
									Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
								}
							}else{
								// An empty or missing name shows the dialog built in
								// onCreateDialog.
								showDialog(DIALOG_FILENAME_ERROR);
								audiomsg=false;
							}
						}
					}catch(Exception e){
						audiomsg=false;}
				}
			}
		    
		    /**
		     * onCreateDialog builds a dialog only for DIALOG_FILENAME_ERROR and returns null for
		     * other ids.
		     */
		    private static final int DIALOG_FILENAME_ERROR = 1;
		    private static final int DIALOG_FILE_EXISTS= 2;
		    private static final int DIALOG_FILENAME_ERROR2 = 3;	
		    
		    /**
		     * Adds a MediaStore row for the file, marked as alarm only. The title is the name
		     * minus its last four characters, so "wake.3gp" gives "wake"; a name shorter than four
		     * characters makes substring throw. insert may return null, and audiouri keeps
		     * whatever it returns.
		     */
		    public void setAsAlarm(String path, String fileName, boolean isAlarm) {
    	        File k = new File(path, fileName); 
    	        int i = fileName.length();
    	        i =  i - 4;
    	        String s = fileName.substring(0, i);
    	        ContentValues values = new ContentValues();
    	        values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
    	        values.put(MediaStore.MediaColumns.TITLE, s);
    	        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/3gp");
    	        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
    	        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
    	        values.put(MediaStore.Audio.Media.IS_ALARM, true);
    	        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    	       
    	        Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
    	      
    	        Uri newUri = this.getContentResolver().insert(uri, values);
    	        audiouri = newUri;
    	      }
		    
		    @Override
		    protected Dialog onCreateDialog(int id) {

		        switch (id) {
		        case DIALOG_FILENAME_ERROR:
					return new AlertDialog.Builder(AudioMsgRecordDialog.this)
							.setTitle(R.string.dialog_filename_error_title)
							.setMessage(R.string.dialog_filename_error_message)
							.setPositiveButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})
							.create();
		        }
		        return null;
		    }
		    
		    /**
		     * Deletes the MediaStore rows whose DATA column equals the file's absolute path; the
		     * file itself is not touched.
		     */
		    public void deleteEntry(String path, String fileName){
		    	
		    	File k = new File(path, fileName);
		    	Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
		        this.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{k.getAbsolutePath()});
		                	
		                }
		   
		    
		    @Override
			protected void onStop() {
				// The player is released and the music volume saved in onCreate is restored before
				// super.onStop.
				if(mPlayer!=null){
				mPlayer.release();
	            mPlayer = null;
				}
				am.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMusicVol, 0);
				super.onStop();
			
			}
		    
		    /**
		     * The event title is proposed as the file name; the reply arrives in onActivityResult
		     * under REQUEST_CODE_SAVE.
		     */
		    public void openSaveDialog(){
		    	Intent intent = new Intent(AudioMsgRecordDialog.this, SaveAudiodialog.class);
				intent.putExtra("title", getString(R.string.saveasdialogmsg));
				intent.putExtra("msg", getString(R.string.saveasdialogmsg));
				intent.putExtra("fileName", eventTitle);
				startActivityForResult(intent, REQUEST_CODE_SAVE);
		    }
		    
		    
		    public void deleteAudiofile(String deletefilename){
		    	
		    	File deletefile = new File(deletefilename);
		    	// File.delete returns false both when the file is missing and when removal fails;
		    	// either way the error toast appears.
		    	boolean deleted = deletefile.delete();
		    	if(deleted){
		    		
		    		String msg = getString(R.string.filedeleted);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					audiofilenametxt.setText("");
		    	}else{
		    		//Couldn't delete the file.
					String msg = getString(R.string.filedeleted_error);
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		    	}
		    }
		    
		    /**
		     * The result carries vocalAudioR true, the current file name and the has-message flag;
		     * Revert skips this method and so returns no result.
		     */
		    private void saveValue(){
		    	
				Intent intent = new Intent();
		    	intent.putExtra("vocalAudioR", true);
		    	intent.putExtra("audiofilename", audiofilename);
		    	intent.putExtra("audiomsg", audiomsg);
		    	setResult(RESULT_OK, intent);
		    }
		   
		    // Back returns the current selection to the caller.
		    @Override
		    public void onBackPressed() {
		    saveValue();
		    finish();
		    }
		    
}
