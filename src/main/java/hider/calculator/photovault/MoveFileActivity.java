/*
 * Lets the user walk a folder tree and move one or more files into the folder they stop at.
 * onCreate reads either a single path or a path list from the launching intent, then starts a
 * background listing of currentDir. FileListLoader fills the static fileEntries list off the main
 * thread and binds it to the list view. Item clicks and back presses both change currentDir and
 * reload the list. The move button renames files into currentDir and finishes with RESULT_OK,
 * while cancel, back at the locker folder, or the delayed check queued in onPause close the
 * screen.
 */
package hider.calculator.photovault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.AppLockUtils;
import calculator.applock.MessageUtils;
import ui.adapter.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for picking a destination folder: it browses directories starting from
 * AppPaths.lockerPath and renames the selected files into the folder being shown.
 */
public class MoveFileActivity extends Activity implements
		OnItemClickListener {
	/**
	 * Replaced on each load. onItemClick indexes it by list position, which lines up because
	 * onPostExecute builds the adapter from this same list.
	 */
	public static ArrayList<FileItem> fileEntries = new ArrayList<FileItem>();

	ListView fileListView;

	FileListAdapter adapter;

	String sourcePath;

	PowerManager powerManager;

	TelephonyManager telephonyManager;

	ArrayList<String> selectedPaths;

	TextView statusText;
	
	/**
	 * The move button uses whatever folder this holds when it is pressed, so every navigation step
	 * must update it before reloading.
	 */
	String currentDir = com.vault.paths.AppPaths.lockerPath;
	/**
	 * Back presses stop climbing at a folder with this name, compared after trimming and ignoring
	 * case.
	 */
	private String lockerFolderName = "locker1762";

	public MoveFileActivity() {
		// Gives a non-null list until onCreate replaces it from the intent.
		selectedPaths = new ArrayList<String>();
	}

	/**
	 * Each call makes a new task because one AsyncTask instance can run only once.
	 */
	private void loadFiles() {
		FileListLoader loader = new FileListLoader();
		loader.execute();
	}
	
	@Override
	public void onBackPressed() {
		// For example, "/x/locker1762/a" moves up to "/x/locker1762" and reloads, and a second
		// back there finishes with RESULT_CANCELED. getParent returns null above the filesystem
		// root, which leads to the else branch.
		if(currentDir!=null){
			File file = new File(currentDir);
			if(file.getName().trim().equalsIgnoreCase(lockerFolderName)){
				setResult(RESULT_CANCELED);
				finish();
			}else{
				currentDir = file.getParent();
				loadFiles();
			}
		}else{
			Toast.makeText(getApplicationContext(), "Error. try again", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_move_file);
		findViewById(R.id.rl_header_content).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
		statusText = (TextView) findViewById(R.id.textView2);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// The listing starts before fileListView is assigned below. This works because
		// onPostExecute is posted to the main thread and cannot run until onCreate returns.
		loadFiles();

		fileListView = (ListView) findViewById(R.id.listView1);
		fileListView.setOnItemClickListener(this);

		findViewById(R.id.rlCancel).setOnClickListener(new CancelClickListener());
		findViewById(R.id.rlMove).setOnClickListener(new MoveClickListener());
		
		sourcePath = getIntent().getStringExtra("filePath");
		// A non-empty list here selects the multi-file move. Otherwise the move button uses the
		// single filePath extra.
		selectedPaths = getIntent().getStringArrayListExtra("filePaths");

		if (selectedPaths == null) {
			selectedPaths = new ArrayList<String>();
		}
		
		((TextView)findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
	}

	@SuppressWarnings("rawtypes")
	class FileListLoader extends AsyncTask {
		@Override
		protected void onPreExecute() {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText("Loading Directories...");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... args) {
			// Used when currentDir is null or only one character long, such as "/".
			String currPath = getFilesDir() + "/locker1762";
			if (currentDir != null && currentDir.length() > 1) {
				currPath = currentDir;
			}
			fileEntries = ListFiles(currPath);
			return null;
		}
		
		@Override
        protected void onPostExecute(Object result) {                       
            FileListAdapter.layoutResId = R.layout.raw_item_list;
    		adapter = new FileListAdapter(MoveFileActivity.this, fileEntries,true);
    		fileListView.setVisibility(View.VISIBLE);

    		fileListView.setAdapter(adapter);
    		fileListView.setOnItemClickListener(MoveFileActivity.this);
    		statusText.setVisibility(View.GONE);

    		// An empty folder shows the "Move Here..." hint instead of a blank list.
    		if (adapter.getCount() < 1) {
    			Log.d("sure", "list empty");
    			statusText.setVisibility(View.VISIBLE);
    			statusText.setText("Move Here...");
    		}            
            super.onPostExecute(result);
        }
	}

	/**
	 * Lists direct children only, all folders before all files, each group in the order listFiles
	 * returns. Folders get FOLDER_TYPE and are marked as not files, which onItemClick uses to
	 * decide between descending and hinting.
	 */
	private ArrayList<FileItem> ListFiles(String pathName) {
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		final File homeDirectory = new File(pathName);
		File[] entries = homeDirectory.listFiles();
		// A folder that can't be read lists as empty.
		if (entries == null) {
			return files;
		}

		for (int i = 0; i < entries.length; i++) {
			File file = entries[i];
			if (file.isDirectory()) {
				String name = file.getAbsolutePath();
				files.add(new FileItem(
						name,
						false,
						name.substring(name.lastIndexOf("/") + 1,
								name.length()), false, com.vault.paths.AppPaths.FOLDER_TYPE));
			}
		}
		for (int i = 0; i < entries.length; i++) {
			File file = entries[i];
			if (!file.isDirectory()) {
				String name = file.getAbsolutePath();
				boolean isMedia = false;
				// Files matching no pattern keep IMAGE_TYPE with isMedia false; text files also
				// keep isMedia false.
				int type = com.vault.paths.AppPaths.IMAGE_TYPE;
				// The type comes from the lower-cased extension of the file's own name.
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
				if (ext.equals("jpg") || ext.equals("jpeg")
						|| ext.equals("png") || ext.equals("gif")) {
					isMedia = true;
					type = com.vault.paths.AppPaths.IMAGE_TYPE;
				} else if (ext.equals("mp4") || ext.equals("3gp")
						|| ext.equals("avi") || ext.equals("mkv")) {
					isMedia = true;
					type = com.vault.paths.AppPaths.VIDEO_TYPE;
				} else if (ext.equals("txt")) {
					type = com.vault.paths.AppPaths.TEXT_TYPE;
				}
				files.add(new FileItem(
						name,
						true,
						name.substring(name.lastIndexOf("/") + 1, name.length()),
						isMedia, type));
			}
		}
		return files;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// Tapping a file only shows a hint. Tapping a folder descends into it and reloads.
		if (fileEntries.get(position).isFile) {
			try {
				Toast.makeText(getApplicationContext(), "Select Directory or Paste here" ,Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
		} else {
			currentDir = fileEntries.get(position).filePath;
			loadFiles();
		}
	}

	@Override
	protected void onPause() {
		// The check runs once, one second after pausing, on a new Timer thread. The task cancels
		// its timer when done, so the thread ends with it.
		if (telephonyManager != null) {
			Timer t = new Timer();
			t.schedule(new SecurityCheckTask(t), 1 * 1000);
		}
		overridePendingTransition(android.R.anim.fade_in, R.anim.slidedown);
		super.onPause();
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.slideup, android.R.anim.fade_out);
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	class SecurityCheckTask extends TimerTask {
		Timer timer;

		public SecurityCheckTask(Timer timer) {
			this.timer = timer;
		}

		public void run() {
			try {
				if (AppLockUtils.isInCall(telephonyManager) || 
						!AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
					MainActivity.instance.finish();
					finish();
				}
				if (!AppLockUtils.isScreenOn(powerManager)) {
					startActivity(new Intent(getApplicationContext(),CalculatorActivity.class));
					MainActivity.instance.finish();
					finish();
				}
			} catch (Exception e) {
			} finally {
				// Cancelling in finally ends the Timer thread even when a check throws.
				timer.cancel();
			}
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	// Button Listeners
	class CancelClickListener implements OnClickListener {
		public void onClick(View view) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	class MoveClickListener implements OnClickListener {
		public void onClick(View view) {
			// Every path is tried even after an earlier failure, so some files may already have
			// moved when the message appears.
			if (selectedPaths.size() > 0) {
				boolean allMoved = true;
				for (String path : selectedPaths) {
					File file = new File(path);
					// For example, currentDir "/x/locker1762/a" and file "p.jpg" give
					// "/x/locker1762/a/p.jpg". A file of that name already there is not replaced.
					File newPath = new File(currentDir + "/" + file.getName());
					if (newPath.exists() || !file.renameTo(newPath)) {
						allMoved = false;
					}
				}
				// RESULT_OK only when every rename succeeded; otherwise the screen stays open.
				if (allMoved) {
					setResult(RESULT_OK);
					finish();
				} else {
					MessageUtils.showMessage(MoveFileActivity.this, "Some files could not be moved. Please select another folder.");
				}
			} else {
				// Single-file case, used when no path list was passed. The file keeps its own name
				// in the destination folder.
				File file = new File(sourcePath);
				File newPath = new File(currentDir + "/" + file.getName());
				// renameTo returns false on any failure, not only when source and destination are
				// the same. A file of the same name already there is not replaced.
				if(!newPath.exists() && file.renameTo(newPath)){
					setResult(RESULT_OK);
					finish();
				}else{
					MessageUtils.showMessage(MoveFileActivity.this, "Source and Destination is same.Please select another folder.");
				}
			}
		}
	}
}
