/*
 * Shows the contents of the vault folder at AppPaths.rootPath as a list or a grid, and runs every
 * action on it. loadItems scans the current folder on a worker thread into the static items list,
 * then builds a FileAdapter over that list. A click opens a file in a viewer screen or makes a
 * folder the new root; back climbs up to the folder named locker1762, where two presses leave for
 * CalculatorActivity. A long press enters selection mode, where restore, move and delete act on
 * the adapter's selected items through AsyncTasks that change files in the background and then
 * remove the matching entries from items on the UI thread before notifying the adapter. Sort
 * choices reorder items in place and, like the list or grid choice, are kept in the default shared
 * preferences. onStop schedules a one-second check that closes the screen when a call is active,
 * another package is in front or the screen is off, and an optional accelerometer listener runs a
 * chosen action when the device is laid face down.
 */
package hider.calculator.photovault;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.AppLockUtils;
import calculator.applock.ListApplicationActivity;
import calculator.applock.MessageUtils;

import chooser.RestoreChooserAdapter;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.security.SecurityInit;
import com.vault.paths.AppPaths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import vault.adapter.FileAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import test.multiImage.NewImageAlbumActivity;
import test.multiVideo.NewVideoAlbumActivity;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements OnClickListener, OnItemClickListener, OnItemLongClickListener
{
	/**
	 * Set in onCreate to the activity being created; ShowInfoRunnable, the rate dialog and several
	 * animation and intent calls use it instead of this, so they act on whichever instance was
	 * created last.
	 */
	public static MainActivity instance;
	/**
	 * Static backing list shared by every adapter built here. Positions from list and grid clicks
	 * index into it, and the background tasks remove entries from it when they finish.
	 */
	public static ArrayList<FileItem> items = new ArrayList<FileItem>();

	/**
	 * Both come from the default shared preferences in onCreate; the one editor is reused for
	 * every write, and each batch of puts is followed by apply().
	 */
	SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;

	PowerManager powerManager;
	TelephonyManager telephonyManager;

	/**
	 * Read from selectedPos when the face-down option is on: 0 opens the home screen, 1 launches
	 * the package stored under Package_Name, 2 opens the URL stored under URL_Name, and any other
	 * value does nothing.
	 */
	public int faceDownAction;
	/**
	 * isGrid picks which of gridView and listView loadItems fills; animateOnLoad plays the entry
	 * animation after a folder is opened; backPressedOnce marks the two-second exit window;
	 * isNewFirst and foldersFirst give the sort order used by buildItems and SortChangeListener.
	 */
	boolean isGrid, faceDownTriggered, animateOnLoad, leavingFolder, backPressedOnce, isNewFirst, foldersFirst;

	boolean hasPendingUpdate;
	String urlName;

	/**
	 * adView is only looked up and loaded when hideAd is false, and hideAd defaults to true; that
	 * is why onPause, onResume and onDestroy check it for null.
	 */
	private AdView adView;
	/**
	 * Rebuilt in onResume when ads are on and set to null when they are off; it is shown after an
	 * image or video opens and on exit.
	 */
	private InterstitialAd interstitialAd;
	RelativeLayout adLayout;

	/**
	 * Both stay null unless the faceDown preference was on in onCreate, and onResume and onStop
	 * use the null sensorManager to skip registration.
	 */
	SensorManager sensorManager;
	Sensor faceDownSensor;

	/**
	 * A new popup is built on every showSortPopup call; SortChangeListener dismisses it after one
	 * change.
	 */
	PopupWindow sortPopup;

	ListView listView;
	
	GridView gridView;
	
	/**
	 * Created in loadItems' onPostExecute and on each style switch, each time over the shared
	 * items list, so every removal from items must be followed by notifyDataSetChanged on it.
	 */
	FileAdapter itemAdapter;
	
	/**
	 * Request code for the new-note editor; a RESULT_OK return reloads the folder through
	 * refreshAfterAdd.
	 */
	public final int createFileRequest = 147;
	/**
	 * imageAlbumRequest and videoAlbumRequest tag the album pickers; their results carry a "paths"
	 * list that goes to CopyImagesTask or MoveFilesTask.
	 */
	int imageAlbumRequest = 333, spareRequestA = 111, spareRequestB = 222, videoAlbumRequest = 444;

	/**
	 * onBackPressed checks this first, so back leaves selection mode before it navigates or exits.
	 */
	boolean inSelectionMode;

	/**
	 * Only one of these is visible at a time: the button that switches to the layout not in use.
	 */
	FrameLayout listStyleButton, gridStyleButton;
	
	RelativeLayout headerLayout;
	RelativeLayout headerEditLayout;
	RelativeLayout addButtonLayout;
	
	ImageButton addButton, applockButton;

	TextView emptyText;
	FloatingActionMenu importMenu;

	static int lastPosition;
	/**
	 * Read from appUse in onCreate and stored as one higher in onDestroy; at a stored value of 10
	 * the hint dialog may show.
	 */
	int appUseCount;

	/**
	 * Night mode is applied again on every onResume, so a setting changed in another screen takes
	 * effect here.
	 */
	View nightModeView;

	/**
	 * Requested with code 47 from onCreate whenever SecurityInit.isValid reports false.
	 */
	static private String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	
	/**
	 * Runs once on a Timer thread, one second after onStop. A call in progress, or another package
	 * in the foreground, closes this screen. A non-interactive screen also reopens
	 * CalculatorActivity with FLAG_ACTIVITY_CLEAR_TOP. The task cancels its timer when done, so the
	 * thread ends with it.
	 */
	class SecurityCheckTask extends TimerTask
	{
		Timer timer;

		SecurityCheckTask(Timer timer)
		{
			this.timer = timer;
		}

		@Override
		public void run()
		{
			try
			{
				// Runs on the Timer thread, so finish and startActivity are called from there; any
				// exception from these checks is printed, and the finally block still cancels the
				// timer.
				if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
				{
					finish();
				}

				// This test runs even when the first branch has already called finish, so both can
				// act in one pass.
				if (!AppLockUtils.isScreenOn(powerManager))
				{
					finish();
					Intent intent = new Intent(getApplicationContext(), CalculatorActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Cancelling the Timer ends its thread; each onStop creates a fresh Timer, so one
				// check runs per stop.
				timer.cancel();
			}
		}
	}

	/**
	 * Empties a directory depth-first: each child directory is emptied by the recursive call
	 * before its own delete, because File.delete removes only empty directories. The directory
	 * passed in is not deleted here; both delete tasks check isDirectory first and delete it
	 * afterwards.
	 */
	private void deleteRecursive(File fileOrDirectory)
	{
		for (File child : fileOrDirectory.listFiles())
		{
			if (child.isDirectory())
			{
				deleteRecursive(child);
			}
			child.delete();
		}
	}

	/**
	 * Switches from the normal header to headerEditLayout and shows the adapter's selection boxes.
	 * pos is the long-pressed row to preselect; a negative pos enters with nothing selected.
	 * headerLayout and the add button are hidden only when the header animation ends, so both bars
	 * show while it runs. itemAdapter must already exist, which means a load has finished.
	 */
	private void enterSelectionMode(int pos)
	{
		// The status bar colour can only be set from Lollipop on; older versions keep their
		// colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.toolbar_color_selected_dark));
		}

		headerEditLayout.setVisibility(View.VISIBLE);
		addButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaledown_and_go));

		Animation btnApplockAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaledown_and_go);

		// The app-lock button is GONE outside the vault root (loadItems hides it), so it is
		// animated only when it is shown.
		if (applockButton.getVisibility() == View.VISIBLE)
		{
			applockButton.startAnimation(btnApplockAnimation);
		}

		Animation headerAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.header_animation);
		headerAnimation.setAnimationListener(new AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				headerLayout.setVisibility(View.GONE);
				addButtonLayout.setVisibility(View.GONE);
			}
		});
		headerLayout.startAnimation(headerAnimation);

		headerEditLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.header_edit_animation));

		itemAdapter.setSelectionVisibility(View.VISIBLE);
		if( pos >= 0 )
		{
			itemAdapter.selectItem(pos);
		}

		itemAdapter.notifyDataSetChanged();
		
		inSelectionMode = true;
	}
	
	private void showToast(String text)
	{
		Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Asks for a name and creates that folder directly under the current rootPath, with the first
	 * character upper-cased, so "photos" becomes rootPath + "/Photos". A blank name, or a path
	 * that already exists, shows a toast and keeps the dialog open; on success the dialog closes
	 * and the folder reloads through refreshAfterAdd.
	 */
	private void showCreateFolderDialog()
	{
		final Dialog dialog = new Dialog(MainActivity.this, R.style.CustomDialogTheme);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View promptView = inflater.inflate(R.layout.custom_dialog, null);

		final EditText folderNameEdit = (EditText) promptView.findViewById(R.id.editText1);
		folderNameEdit.setTypeface(AppLockUtils.typeface);

		// this is set for edit text - keyboard opens on dialog activity
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		promptView.findViewById(R.id.rlCreate).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String name = folderNameEdit.getText().toString();
				if (name.trim().length() > 0)
				{
					String out = AppPaths.rootPath + "/" + Character.toString(name.charAt(0)).toUpperCase() + name.substring(1);
					File newFile = new File(out);

					if (newFile.exists())
					{
						showToast("Error!! Directory already exists.");
						return;
					}

					// mkdirs also creates any missing parents, so a name that contains '/'
					// produces nested folders.
					newFile.mkdirs();
					dialog.dismiss();
					refreshAfterAdd();
				}
				else
				{
					showToast("Please Enter Folder Name");
				}
			}
		});

		promptView.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.setContentView(promptView);
		dialog.show();
	}
	
	/**
	 * Only ever shows the empty message; hiding it is left to loadItems' onPostExecute, so this
	 * belongs after removals, not additions.
	 */
	private void updateEmptyView()
	{
		if (itemAdapter.getCount() < 1)
		{
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(getResources().getString(R.string.add_files_string));
		}
	}

	/**
	 * Exit takes two back presses within two seconds. The first sets backPressedOnce and posts a
	 * reset after 2000 ms; the second opens CalculatorActivity, shows a loaded interstitial if
	 * there is one, and finishes.
	 */
	private void handleBackExit()
	{
		if (backPressedOnce)
		{
			startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));

			if(interstitialAd != null && interstitialAd.isLoaded())
		    {
		        interstitialAd.show();
		    }

			// Calls Activity's own back handling, which finishes the screen; calling this class's
			// onBackPressed would lead straight back here.
			super.onBackPressed();

			return;
		}

		backPressedOnce = true;
		Toast.makeText(this, "back twice to exit", Toast.LENGTH_SHORT).show();

		// The Handler is bound to the looper of the thread that creates it, here the UI thread, so
		// the reset runs there.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				backPressedOnce = false;
			}
		}, 2000);
	}
	
	/**
	 * Posted one second after onCreate when the hint preferences ask for it; it passes the static
	 * instance and the shared editor to the dialog.
	 */
	class ShowInfoRunnable implements Runnable
	{

		@Override
		public void run()
		{
			DialogUtils.showForgetPasswordDialog(MainActivity.instance, prefsEditor);
		}
		
	}

	/**
	 * Kept in step with items: cleared with it on every refresh and refilled after each scan.
	 */
	ArrayList<FileItem> loadedItems = new ArrayList<FileItem>();

	/**
	 * Reloads the current folder. onPreExecute shows a loading message and resets rootPath to the
	 * vault folder under getFilesDir() when it is null or shorter than five characters.
	 * doInBackground scans rootPath with buildItems and replaces the static items list.
	 * onPostExecute builds a fresh FileAdapter for the grid or the list, whichever is active, and
	 * shows or hides the empty text. It must be called on the UI thread, because AsyncTask runs
	 * onPreExecute on the thread that calls execute.
	 */
	private void loadItems()
	{
		new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected void onPreExecute()
			{
				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText("Loading data...");
				emptyText.setTypeface(AppLockUtils.typeface);

				if( AppPaths.rootPath == null || AppPaths.rootPath.length() < 5 )
				{
					AppPaths.rootPath = getFilesDir() + "/" + "locker1762";
				}

				String dirName = new File(AppPaths.rootPath).getName();

				// Hides the app-lock button whenever the current folder is not the vault root.
				if(!dirName.equals("locker1762"))
				{
					applockButton.setVisibility(View.GONE);
				}

				super.onPreExecute();
			}

			// Splits the folder's direct children into folders and files, keeps each group in
			// listFiles order (reversed when isNewFirst is set), and joins the groups
			// folders-first or files-first. listFiles promises no order, so "new first" only means
			// the reverse of the order the file system returns. Directories get FOLDER_TYPE, and
			// files get a type from their extension.
			private ArrayList<FileItem> buildItems( String fromPath )
			{
				ArrayList<FileItem> items = new ArrayList<FileItem>();
				ArrayList<FileItem> folders = new ArrayList<FileItem>();

				File dir = new File(fromPath);

				File[] files = dir.listFiles();
				for ( File file : files )
				{
					if ( file.isDirectory() )
					{
						String filePath = file.getAbsolutePath();
						// Takes the text after the last '/', which for these absolute paths is the
						// file's own name.
						String name = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
						folders.add(new FileItem(filePath, false, name, false, AppPaths.FOLDER_TYPE));
					}
				}
				
				// Each group is reversed separately, so folders stay together whatever the order.
				if(isNewFirst && !folders.isEmpty())
				{
					Collections.reverse(folders);
				}
				
				ArrayList<FileItem> fileList = new ArrayList<FileItem>();
				for ( File file : files )
				{
					if ( !file.isDirectory() )
					{
						String filePath = file.getAbsolutePath();
						
						int type = AppPaths.IMAGE_TYPE;

						boolean isImageOrVideo = false;

						String f = file.getName();

						// The type comes from the lower-cased extension of the file's own name.
						// A file matching none stays IMAGE_TYPE with isImageOrVideo false.
						String ext = f.substring(f.lastIndexOf(".") + 1).toLowerCase();
						if ( ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") )
						{
							type = AppPaths.IMAGE_TYPE;
							isImageOrVideo = true;
						}
						else if ( ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi")
								|| ext.equals("wmv") || ext.equals("mkv") )
						{
							type = AppPaths.VIDEO_TYPE;
							isImageOrVideo = true;
						}
						else if ( ext.equals("txt") )
						{
							type = AppPaths.TEXT_TYPE;
						}

						fileList.add(new FileItem(filePath, true, f, isImageOrVideo, type));
					}
				}
				
				if(isNewFirst && !fileList.isEmpty())
				{
					Collections.reverse(fileList);
				}
				
				// Example: with foldersFirst set, the folders [A, B] and the files [x.jpg] give
				// [A, B, x.jpg]; without it they give [x.jpg, A, B].
				if( foldersFirst )
				{
					items.addAll(folders);
					items.addAll(fileList);
				}
				else
				{
					items.addAll(fileList);
					items.addAll(folders);
				}
				
				return items;
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				// Assigns a new list rather than filling the old one; onPostExecute then builds
				// the adapter over this new list.
				items = buildItems(AppPaths.rootPath);

				loadedItems.clear();
				for (FileItem item : items)
				{
					loadedItems.add(item);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				if (isGrid)
				{
					// The static row layout is switched to the grid row before the adapter is
					// built over items.
					FileAdapter.layoutResId = R.layout.raw_item_grid;
					itemAdapter = new FileAdapter(MainActivity.this, items, false);
					
					gridView.setVisibility(View.VISIBLE);
					gridView.setAdapter(itemAdapter);
					gridView.setOnItemClickListener(MainActivity.this);
					gridView.setOnItemLongClickListener(MainActivity.this);
					
					// animateOnLoad is true only after a folder is opened from onItemClick; going
					// back clears it, and the exit animation is used instead.
					if (animateOnLoad)
					{
						gridView.startAnimation(AnimationUtils.loadAnimation(instance, R.anim.activitychange));
					}
				}
				else
				{
					FileAdapter.layoutResId = R.layout.raw_item_list;
					itemAdapter = new FileAdapter(MainActivity.this, items, false);
					
					listView.setVisibility(View.VISIBLE);
					listView.setAdapter(itemAdapter);
					listView.setOnItemClickListener(MainActivity.this);
					listView.setOnItemLongClickListener(MainActivity.this);
					
					if (animateOnLoad)
					{
						listView.startAnimation(AnimationUtils.loadAnimation(instance, R.anim.activitychange));
					}
				}

				if (items.size() > 0)
				{
					emptyText.setVisibility(View.GONE);
				}
				else
				{
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(getResources().getString(R.string.add_files_string));
				}

				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * Reverses enterSelectionMode: clears the selection, hides the selection boxes and brings back
	 * the add button and the normal header. The edit bar is hidden only at the end of its
	 * animation. It runs after a bulk delete or a move, and on cancel or back.
	 */
	private void exitSelectionMode()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}

		inSelectionMode = false;

		// The selection is cleared before the notify, so the redrawn rows show no checks.
		itemAdapter.setSelectionVisibility(View.GONE);
		itemAdapter.clearSelection();
		itemAdapter.notifyDataSetChanged();
				
		addButtonLayout.setVisibility(View.VISIBLE);
		addButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaleup_and_come));

		if (applockButton.getVisibility() == View.VISIBLE)
		{
			applockButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaleup_and_come));
		}

		Animation headerEditAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rev_header_animation);
		headerEditAnimation.setAnimationListener(new AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				headerEditLayout.setVisibility(View.GONE);
			}
		});
		
		headerEditLayout.startAnimation(headerEditAnimation);
		
		headerLayout.setVisibility(View.VISIBLE);
		headerLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rev_header_edit_animation));
	}
	
	/**
	 * Deletes every selected file or folder on a worker thread, moving a horizontal progress
	 * dialog one step per item, then on the UI thread drops those items from the shared list,
	 * leaves selection mode and refreshes. Progress counts top-level items only, so a large folder
	 * is a single step.
	 */
	class DeleteItemsTask extends AsyncTask<Void, Integer, Void>
	{
		ArrayList<FileItem> selectedItems;
		ProgressDialog progressDialog;

		public DeleteItemsTask( ArrayList<FileItem> selectedItems)
		{
			this.selectedItems = selectedItems;
		}

		protected Void doInBackground(Void... params)
		{
			int current = 0;

			for ( FileItem item : selectedItems )
			{
				File file = new File(item.filePath);
				if ( file.isDirectory() )
				{
					// The folder's contents go first, so the file.delete call that follows can
					// remove the now-empty folder itself.
					deleteRecursive(file);
				}
				file.delete();

				current++;
				publishProgress(current);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			progressDialog.setProgress(progress[0]);

			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog.setMessage("It takes a while, depending on file size");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			// The maximum equals the item count, so the last published count fills the bar.
			progressDialog.setMax(selectedItems.size());

			super.onPreExecute();
		}

		protected void onPostExecute(Void result)
		{

			// Failures while dismissing are swallowed, so the list update below still runs.
			try
			{
				if ( progressDialog != null )
				{
					if ( progressDialog.isShowing() )
					{
						progressDialog.dismiss();
					}
				}
			}
			catch ( Exception e )
			{

			}

			// The shared list changes here on the UI thread, together with the adapter's notice.
			items.removeAll(selectedItems);

			exitSelectionMode();

			itemAdapter.notifyDataSetChanged();
			updateEmptyView();

			super.onPostExecute(result);
		}

	}

	/**
	 * Single-item form, started by deleteItem with a position in items. It publishes no progress,
	 * so the dialog only signals that work is running.
	 */
	public class DeleteItemTask extends AsyncTask<Void, Void, Void>
	{
		ProgressDialog progressDialog;

		FileItem item;

		public DeleteItemTask(FileItem item)
		{
			this.item = item;
		}

		protected Void doInBackground(Void... params)
		{
			File file = new File(item.filePath);
			if ( file.isDirectory() )
			{
				deleteRecursive(file);
			}
			file.delete();

			return null;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog.setMessage("It takes a while, depending on file size");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();

			super.onPreExecute();
		}

		protected void onPostExecute(Void result)
		{

			try
			{
				if ( progressDialog != null )
				{
					if ( progressDialog.isShowing() )
					{
						progressDialog.dismiss();
					}
				}
			}
			catch ( Exception e )
			{

			}

			// The entry leaves the shared list only after the files are gone; the adapter is
			// notified right after.
			items.remove(item);
			itemAdapter.notifyDataSetChanged();
			updateEmptyView();

			super.onPostExecute(result);
		}

	}

	/**
	 * Moves one vault item back out to AppPaths.restorePath, keeping its path relative to
	 * rootPath, then removes it from the list. A folder is restored file by file: emptied
	 * subfolders are deleted on the way, and the folder itself is deleted last.
	 */
	class RestoreItemTask extends AsyncTask<Void, String, File>
	{
		ProgressDialog progressDialog;
		FileItem item;
		int fileCount;
		String mimeType;

		public RestoreItemTask(FileItem item)
		{
			this.item = item;
			File dir = new File(item.filePath);
			countFiles(dir);
		}

		/**
		 * Counts every entry below root recursively, directories included; a plain file or an
		 * unreadable directory gives null from listFiles and adds nothing. Example: a folder
		 * holding a.jpg and sub/b.jpg counts 3, namely a.jpg, sub and b.jpg.
		 */
		private void countFiles(File root)
		{
			File[] files = root.listFiles();

			if ( files == null )
			{
				return;
			}

			for ( File file : files )
			{
				fileCount++;

				if ( file.isDirectory() )
				{
					countFiles(file);
				}
			}
		}

		/**
		 * The target is the file's absolute path with rootPath replaced by restorePath. With
		 * rootPath R/Trip, the file R/Trip/sub/x.jpg goes to restorePath/sub/x.jpg, and missing
		 * parents are created. renameTo is tried first and fails across mount points; the fallback
		 * copies in 1 KB chunks while publishing percent progress, deletes the source and asks the
		 * media scanner to index images and videos.
		 */
		private void restoreFile(File file)
		{
			String fileAbsolutePath = file.getAbsolutePath();
			String fileName = file.getName().toLowerCase();

			// ext is the text after the last dot of the lower-cased name; a name with no dot
			// yields the whole name, which matches no media type.
			String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

			if ( ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") )
			{
				// mimeType is a field, so after a folder restore it holds the type of the last
				// file handled.
				mimeType = "image/*";
			}
			else if ( ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi") || ext.equals("mkv") || ext.equals("wmv") )
			{
				mimeType = "video/*";
			}
			else
			{
				// An empty type marks text and other files, which the length checks below exclude
				// from scanning.
				mimeType = "";
			}

			File restoreFile = new File(fileAbsolutePath.replace(AppPaths.rootPath, AppPaths.restorePath));
			File parent = restoreFile.getParentFile();

			if ( !parent.exists() )
			{
				parent.mkdirs();
			}

			boolean success = file.renameTo(restoreFile);
			if ( !success )
			{
				InputStream in = null;
				OutputStream out = null;
				try
				{
					in = new FileInputStream(file);
					out = new FileOutputStream(restoreFile);

					byte[] buf = new byte[1024];
					int len;
					long cur = 0;

					// available() is taken as the file size. The percent is cur * 100 / total, so
					// 512 of 2048 bytes gives 25; cur is a long, so the product does not overflow.
					// An empty file never enters the loop, so a total of 0 is never divided by.
					int total = in.available();
					while ( (len = in.read(buf)) != -1 )
					{
						cur += len;
						// Progress travels as a String and is parsed back in onProgressUpdate.
						publishProgress((int) (cur * 100 / total) + "");
						out.write(buf, 0, len);
					}

					out.flush();
					out.close();
					in.close();

					// forceDelete throws if the source still cannot be removed, and the catch
					// below handles that.
					if ( !file.delete() )
					{
						FileUtils.forceDelete(file);
					}

					if(mimeType.length() > 2)
					{
						AppLockUtils.scanFile(getApplicationContext(), restoreFile, mimeType);
					}
				}
				catch ( Exception e )
				{
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);

					try
					{
						FileUtils.moveFile(file, restoreFile);

						if(mimeType.length() > 2)
						{
							AppLockUtils.scanFile(getApplicationContext(), restoreFile, mimeType);
						}
					}
					catch ( IOException e1 )
					{
						runOnUiThread(new ExportFailedToast());
					}
				}
			}
		}

		/**
		 * Restores a folder's files recursively; each subfolder is deleted right after its
		 * contents are moved out, which works only if every move left it empty.
		 */
		private void restoreDirectory(File fileOrDirectory)
		{
			for ( File file : fileOrDirectory.listFiles() )
			{
				if ( file.isDirectory() )
				{
					restoreDirectory(file);
					file.delete();
				}
				else
				{
					restoreFile(file);
				}
			}
		}

		/**
		 * A file goes straight to restoreFile. A folder is emptied when it has entries and is then
		 * deleted. The original vault path is returned to onPostExecute.
		 */
		@Override
		protected File doInBackground(Void... params)
		{
			File fileRestore = new File(item.filePath);

			if ( !fileRestore.isDirectory() )
			{
				restoreFile(fileRestore);
			}
			else
			{
				if ( fileRestore.list().length > 0 )
				{
					restoreDirectory(fileRestore);
				}

				fileRestore.delete();
			}

			return fileRestore;
		}

		@Override
		protected void onPreExecute()
		{
			// The Material dialog theme exists only from Lollipop on; older versions use the
			// default style.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				progressDialog = new ProgressDialog(MainActivity.this,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			}
			else
			{
				progressDialog = new ProgressDialog(MainActivity.this);
			}
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Restoring ...");
			progressDialog.setMessage("please do not press home button or Lock the screen.");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			// values[0] is the percent string built in restoreFile.
			progressDialog.setProgress(Integer.parseInt(values[0]));

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(File file)
		{

			try
			{
				// The destination is reset to the default folder on external storage after each
				// restore, so a folder picked in the restore chooser lasts for one run.
				AppPaths.restorePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);

				if ( progressDialog != null )
				{
					if ( progressDialog.isShowing() )
					{
						progressDialog.dismiss();
					}
				}
			}
			catch ( Exception e )
			{

			}

			items.remove(item);
			itemAdapter.notifyDataSetChanged();
			updateEmptyView();
			
			AppLockUtils.scanFile(getApplicationContext(), file, mimeType);
			
			Toast.makeText(MainActivity.this, "File restored", Toast.LENGTH_LONG).show();

			super.onPostExecute(file);
		}

		/**
		 * A Toast must be shown from the UI thread, so the worker posts this through
		 * runOnUiThread.
		 */
		class ExportFailedToast implements Runnable
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), "Exception,File Export failed..", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Bulk restore with its own progress layout: a "current/total" counter over the selected
	 * top-level items, and a NumberProgressBar that shows one file's copy percent and is reset to
	 * 0 between files. When it finishes, the restored items leave the list, the view refreshes and
	 * onBackPressed is called.
	 */
	class RestoreItemsTask extends AsyncTask<Void, Integer, Void>
	{
		ProgressDialog progressDialog;
		NumberProgressBar progressBar;
		/**
		 * Starts at -1 so the first real value is drawn; a 0 is always drawn anyway.
		 */
		int lastProgress = -1;

		ArrayList<FileItem> files;
		String mimeType;
		TextView countText;
		/**
		 * current is the 1-based position shown in the counter and goes up after each top-level
		 * item; total is fixed when the task starts.
		 */
		int total, current = 1;

		public RestoreItemsTask(ArrayList<FileItem> files)
		{
			this.files = files;
		}

		private void restoreFile(File file)
		{
			String fileAbsolutePath = file.getAbsolutePath();
			String fileName = file.getName().toLowerCase();

			String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

			if ( ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") )
			{
				mimeType = "image/*";
			}
			else if ( ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi") || ext.equals("mkv") || ext.equals("wmv") )
			{
				mimeType = "video/*";
			}
			else
			{
				mimeType = "";
			}

			File restoreFile = new File(fileAbsolutePath.replace(AppPaths.rootPath, AppPaths.restorePath));
			File parent = restoreFile.getParentFile();

			if ( !parent.exists() )
			{
				parent.mkdirs();
			}

			boolean success = file.renameTo(restoreFile);
			if ( !success )
			{
				InputStream in = null;
				OutputStream out = null;
				try
				{
					in = new FileInputStream(file);
					out = new FileOutputStream(restoreFile);

					byte[] buf = new byte[1024];
					int len;
					long cur = 0;

					int total = in.available();
					while ( (len = in.read(buf)) != -1 )
					{
						cur += len;
						
						// Same percent rule as the single restore, published as an Integer; values
						// that repeat or go back are dropped in onProgressUpdate.
						publishProgress((int) (cur * 100 / total));
						out.write(buf, 0, len);
					}

					out.flush();
					out.close();
					in.close();

					if ( !file.delete() )
					{
						FileUtils.forceDelete(file);
					}

					if(mimeType.length() > 2)
					{
						AppLockUtils.scanFile(getApplicationContext(), restoreFile, mimeType);
					}
				}
				catch ( Exception e )
				{
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);

					try
					{
						FileUtils.moveFile(file, restoreFile);
						
						if(mimeType.length() > 2)
						{
							AppLockUtils.scanFile(getApplicationContext(), restoreFile, mimeType);
						}
					}
					catch ( IOException e1 )
					{
						runOnUiThread(new ExportFailedToast());
					}
				}
			}
		}

		private void restoreDirectory(File fileOrDirectory)
		{
			for ( File file : fileOrDirectory.listFiles() )
			{
				if ( file.isDirectory() )
				{
					restoreDirectory(file);
					file.delete();
				}
				else
				{
					// 0 restarts the bar for the next file; onProgressUpdate always accepts it.
					publishProgress(0);
					restoreFile(file);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			for ( FileItem item : files )
			{
				final File file = new File(item.filePath);

				// The counter text is set on the UI thread, and the "(directory)" marker is
				// decided there from the same File.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if ( file.isDirectory() )
						{
							countText.setText(current + "/" + total + "\n" + "(directory)");
						}
						else
						{
							countText.setText(current + "/" + total);
						}
					}
				});

				if ( !file.isDirectory() )
				{
					restoreFile(file);
				}
				else
				{
					if ( file.list().length > 0 )
					{
						restoreDirectory(file);
					}

					file.delete();
				}

				// Resets the bar after each top-level item, so the next one starts from 0.
				publishProgress(0);

				current++;
			}

			return null;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(MainActivity.this);

			LayoutInflater inflater = getLayoutInflater();
			View promptView = inflater.inflate(R.layout.progress_dialog, null);

			progressDialog.show();
			// setContentView comes after show() because a ProgressDialog installs its own layout
			// when it is first shown, which would otherwise replace this one.
			progressDialog.setContentView(promptView);
			progressDialog.setCancelable(false);

			progressBar = (NumberProgressBar) promptView.findViewById(R.id.progressBar1);
			TextView text = (TextView) promptView.findViewById(R.id.textView2);

			TextView title = (TextView) promptView.findViewById(R.id.tvTitle);
			title.setText("Unhiding..");

			countText = (TextView) promptView.findViewById(R.id.tvCount);
			total = files.size();
			countText.setText(1 + "/" + total);

			countText.setTypeface(AppLockUtils.typeface);
			text.setTypeface(AppLockUtils.typeface);
			text.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.textslidedown));

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			int progress = values[0];
			// Only increases are drawn, so repeated values never move the bar backwards. 0 starts
			// the next file: it is taken here, on the UI thread, after every update queued before it.
			if (progress == 0 || progress - lastProgress > 0)
			{
				progressBar.setProgress(values[0]);
				lastProgress = progress;
			}

			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Void result)
		{
			try
			{
				// As in the single restore, the destination goes back to the default folder for
				// the next run.
				AppPaths.restorePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);

				if ( progressDialog != null )
				{
					if ( progressDialog.isShowing() )
					{
						progressDialog.dismiss();
					}
				}
			}
			catch ( Exception e )
			{

			}

			items.removeAll(files);
			itemAdapter.notifyDataSetChanged();
			updateEmptyView();
			// onBackPressed leaves selection mode when it is on; otherwise it would move up a
			// folder or begin the exit sequence.
			onBackPressed();

			Toast.makeText(MainActivity.this, "Files are restored", Toast.LENGTH_LONG).show();

			super.onPostExecute(result);
		}

		class ExportFailedToast implements Runnable
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), "Exception,File Export Failed..", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Builds the sort popup and pre-checks the radios from the current flags before attaching the
	 * listener, so those setChecked calls do not trigger a re-sort. The popup is 150 dp wide and
	 * drops below rlSort, moved 10 px right and 50 dp up.
	 */
	private void showSortPopup()
	{
		sortPopup = new PopupWindow(this);

		LayoutInflater inflater = getLayoutInflater();
		View rootView = inflater.inflate(R.layout.sort_popup, null);
		
		RadioButton radioNew = (RadioButton) rootView.findViewById(R.id.radioNew);
		RadioButton radioOld = (RadioButton) rootView.findViewById(R.id.radioOld);
		
		RadioButton radioFolders = (RadioButton) rootView.findViewById(R.id.radioFolders);
		RadioButton radioFiles = (RadioButton) rootView.findViewById(R.id.radioFiles);
		
		if(isNewFirst)
		{
			radioNew.setChecked(true);
		}
		else
		{
			radioOld.setChecked(true);
		}
		
		if(foldersFirst)
		{
			radioFolders.setChecked(true);
		}
		else
		{
			radioFiles.setChecked(true);
		}
		
		
		RadioGroup groupingGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup2);
		
		RadioGroup orderGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup1);

		orderGroup.setOnCheckedChangeListener(sortChangeListener);
		groupingGroup.setOnCheckedChangeListener(sortChangeListener);
		
		sortPopup.setContentView(rootView);

		sortPopup.setHeight(LayoutParams.WRAP_CONTENT);

		// An empty background drawable is what lets a touch outside dismiss the popup on older
		// platform versions.
		sortPopup.setBackgroundDrawable(new BitmapDrawable());
		sortPopup.setOutsideTouchable(true);
		sortPopup.setFocusable(true);

		sortPopup.setWidth((int) AppLockUtils.dpToPx(150.0f, this));
		sortPopup.showAsDropDown(findViewById(R.id.rlSort), 10, -(int) AppLockUtils.dpToPx(50.0f, this));
	}
	
	/**
	 * Shows the welcome dialog two seconds after the call, through a Handler on the calling
	 * thread.
	 */
	void scheduleRatePrompt()
	{
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				DialogUtils.showWelcomeDialog(MainActivity.this, prefsEditor);

			}
		}, 2000);
	}

	/**
	 * Shows the rate dialog when the rateCount read here is 5 or 8 and neverRate is unset, then
	 * stores one more: the sixth call reads 5, shows the dialog and stores 6. When addCount is
	 * below 2 the welcome dialog is also scheduled. Both lists are then cleared and the folder is
	 * rescanned.
	 */
	public void refreshAfterAdd()
	{
		if (prefs.getInt("addCount", 0) < 2)
		{
			scheduleRatePrompt();
		}

		int rateCount = prefs.getInt("rateCount", 0);

		boolean neverRate = prefs.getBoolean("neverRate", false);

		if ((rateCount == 5 || prefs.getInt("rateCount", 0) == 8) && !neverRate)
		{
			DialogUtils.showRateDialog(MainActivity.instance, prefs);
		}

		prefsEditor.putInt("rateCount", ++rateCount);
		prefsEditor.apply();

		items.clear();
		loadedItems.clear();

		showDelayedToast("File Added");

		loadItems();
	}

	/**
	 * position indexes the shared items list; the task removes the entry itself once the files are
	 * gone.
	 */
	public void deleteItem(int position)
	{
		new DeleteItemTask(items.get(position)).execute();
	}

	public void restoreItem(int position)
	{
		new RestoreItemTask(items.get(position)).execute();
	}

	/**
	 * The export itself happens elsewhere; this only drops the entry, refreshes and shows a toast
	 * after one second.
	 */
	public void onItemExported(FileItem item)
	{
		items.remove(item);
		itemAdapter.notifyDataSetChanged();
		showDelayedToast("File Exported");
	}

	public void notifyMediaScanner(File file, String mimeType)
	{
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			if( mimeType.equals("video/*") )
			{
				getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA +"= ?", new String[]{file.getAbsolutePath()});
			}
			else
			{
				getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA +"= ?", new String[]{file.getAbsolutePath()});
			}
		}
		else
		{
			Intent mediaScanIntent;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(file);
				mediaScanIntent.setData(contentUri);
			}
			else
			{
				mediaScanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(file));
			}

			sendBroadcast(mediaScanIntent);
		}
	}

	public void onItemDeleted(FileItem item)
	{
		items.remove(item);
		itemAdapter.notifyDataSetChanged();
		showDelayedToast("File Deleted");
	}

	/**
	 * Inserts the folder at the top whatever the sort settings are; a later rescan places it by
	 * the normal rules.
	 */
	public void addIntruderFolder(String path)
	{
		items.add(0, new FileItem(path, false, "IntruderSelfie", false, AppPaths.FOLDER_TYPE));
		itemAdapter.notifyDataSetChanged();
	}

	/**
	 * Waits one second before showing the toast; the Handler uses the calling thread's looper, so
	 * this must be called on the UI thread.
	 */
	public void showDelayedToast(final String message)
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}, 1000);
	}

	/**
	 * Any result other than RESULT_OK is ignored. Import (98794), move (9510) and the note viewer
	 * (423) clear both lists and reach the loadItems call at the end. createFileRequest reloads
	 * through refreshAfterAdd, the album codes hand the picked paths to a copy or move task, and
	 * all three return without reaching that call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode != Activity.RESULT_OK)
		{
			return;
		}

		// Same rate and welcome logic as refreshAfterAdd, except that the reload happens at the
		// end of this method.
		if (requestCode == 98794)
		{
			if (prefs.getInt("addCount", 0) < 2)
			{
				scheduleRatePrompt();
			}

			int rateCount = prefs.getInt("rateCount", 0);

			boolean neverRate = prefs.getBoolean("neverRate", false);

			if ((rateCount == 5 || prefs.getInt("rateCount", 0) == 8) && !neverRate)
			{
				DialogUtils.showRateDialog(MainActivity.instance, prefs);
			}

			prefsEditor.putInt("rateCount", ++rateCount);
			prefsEditor.apply();

			items.clear();
			loadedItems.clear();

			showDelayedToast("File Added");
		}
		else if (requestCode == 9510)
		{
			// A move leaves selection mode before the reload, so the rebuilt adapter starts with
			// no selection.
			exitSelectionMode();

			items.clear();
			loadedItems.clear();

			showDelayedToast("File(s) Moved");
		}
		else if (requestCode == 423)
		{
			items.clear();
			loadedItems.clear();
		}
		else if( requestCode == createFileRequest )
		{
			refreshAfterAdd();
			
			return;
		}
		else if(requestCode == videoAlbumRequest)
		{
			ArrayList<String> paths = data.getStringArrayListExtra("paths");
			new MoveFilesTask(paths, this).execute();
			
			return;
		}
		else if(requestCode == imageAlbumRequest)
		{
			ArrayList<String> paths = data.getStringArrayListExtra("paths");
			new CopyImagesTask(paths, this).execute();
			
			return;
		}
		else
		{
			return;
		}

		loadItems();
	}

	private String vaultFolderName = "locker1762";

	/**
	 * Checked in order: selection mode is left first; at the vault root the double-press exit rule
	 * applies; otherwise rootPath moves to its parent and the list reloads when the exit animation
	 * ends, or at once when the list is empty. The root is recognised by its folder name alone,
	 * ignoring case.
	 */
	@Override
	public void onBackPressed()
	{
		if (inSelectionMode)
		{
			exitSelectionMode();
			return;
		}

		File currFolder = new File(AppPaths.rootPath);

		String currFolderName = currFolder.getName().trim();

		if (currFolderName.equalsIgnoreCase(vaultFolderName))
		{
			handleBackExit();
			return;
		}

		AppPaths.rootPath = currFolder.getParent();

		// Clearing animateOnLoad keeps the entry animation from playing after the exit animation.
		animateOnLoad = false;
		leavingFolder = true;

		Animation exitAnim = AnimationUtils.loadAnimation(MainActivity.instance, R.anim.exit);
		exitAnim.setAnimationListener(new RefreshOnAnimationEnd());

		if (items.size() > 0)
		{
			if (isGrid)
			{
				gridView.startAnimation(exitAnim);
			}
			else
			{
				listView.startAnimation(exitAnim);
			}
		}
		else
		{
			loadItems();
		}
	}
	
	/**
	 * Handles the header, the edit bar and the style buttons. The list and grid buttons save the
	 * choice and rebuild the adapter over the current items without rescanning. rlRestore offers
	 * destination folders, and the chosen one receives the selected items through
	 * RestoreItemsTask.
	 */
	@Override
	public void onClick(View target)
	{
		switch (target.getId())
		{
		case R.id.add_btn:
			startActivityForResult(new Intent(getApplicationContext(), ImportActivity.class), 98794);

			break;
		case R.id.btn_applock:
			startActivity(new Intent(instance, ListApplicationActivity.class));
			break;

		case R.id.list_style:
			isGrid = false;
			
			prefsEditor.putBoolean("isGrid", isGrid);
			prefsEditor.apply();

			FileAdapter.layoutResId = R.layout.raw_item_list;
			// The selection state is switched off for the rebuilt adapter.
			FileAdapter.selectionEnabled = false;
			
			listStyleButton.setVisibility(View.GONE);
			gridStyleButton.setVisibility(View.VISIBLE);

			itemAdapter = new FileAdapter(MainActivity.this, items, false);
			listView.setAdapter(itemAdapter);
			
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			
			break;
		case R.id.grid_style:
			isGrid = true;
			
			prefsEditor.putBoolean("isGrid", isGrid);
			prefsEditor.apply();
			
			FileAdapter.layoutResId = R.layout.raw_item_grid;
			FileAdapter.selectionEnabled = false;
			
			listStyleButton.setVisibility(View.VISIBLE);
			gridStyleButton.setVisibility(View.GONE);

			itemAdapter = new FileAdapter(MainActivity.this, items, false);
			gridView.setAdapter(itemAdapter);

			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			
			break;
		case R.id.rlSort:
			showSortPopup();

			break;
		case R.id.rlSetting:
			startActivity(new Intent(getApplicationContext(), SettingActivity.class));
			overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
			break;
		case R.id.rlCalc:
			finish();
			startActivity(new Intent(instance, CalculatorActivity.class));
			overridePendingTransition(R.anim.shrink_to_middle, R.anim.grow_from_middle);
			break;
		case R.id.rlCancel:
			exitSelectionMode();
			break;
		case R.id.rlInfo:
			DialogUtils.showWelcomeDialog(this, prefsEditor);
			break;
		case R.id.rlRestore:
		{
			// Falls back to the default folder on external storage when no destination has been
			// set yet.
			if (AppPaths.restorePath == null)
			{
				AppPaths.restorePath = Environment.getExternalStorageDirectory() + "/"
						+ getResources().getString(R.string.app_name);
			}

			ArrayList<String> directories = new ArrayList<String>();
			final ArrayList<String> paths = new ArrayList<String>();

			directories.add("Calculator folder (internal memory)");
			paths.add(AppPaths.restorePath);

			// The second entry, when present, is the app's folder on removable storage.
			File[] storageDirs = ContextCompat.getExternalFilesDirs(getApplicationContext(), "Calculator");

			if (storageDirs != null)
			{
				if (storageDirs.length > 1)
				{
					// strip the app-specific suffix to get the sdcard root
					String filepath = new File(storageDirs[1], "").getAbsolutePath();
					// Example: /storage/CARD/Android/data/<package>/files/Calculator becomes
					// /storage/CARD/Calculator; if the package name is still in the path, the
					// replacement did not match and the entry is left out.
					filepath = filepath.replace("/Android/data/" + getPackageName() + "/files", "");

					if (!filepath.contains(getPackageName()))
					{
						directories.add("Calculator folder (external sdcard)");
						paths.add(filepath);
					}
				}
			}

			final Dialog dialog = new Dialog(MainActivity.this, R.style.CustomDialogTheme);

			LayoutInflater inflater = this.getLayoutInflater();
			View promptUi = inflater.inflate(R.layout.dialog_restore_chooser, null);

			TextView title = (TextView) promptUi.findViewById(R.id.textView1);
			title.setTypeface(AppLockUtils.typeface);

			ListView listView = (ListView) promptUi.findViewById(R.id.lvDirs);
			listView.setAdapter(new RestoreChooserAdapter(directories, paths, getApplicationContext()));
			listView.setOnItemClickListener(new OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3)
				{
					dialog.dismiss();

					// The chosen path becomes the destination before the selection is checked, and
					// RestoreItemsTask resets it when it finishes.
					AppPaths.restorePath = paths.get(index);
					ArrayList<FileItem> selected = itemAdapter.getSelectedItems();
					if (selected.size() < 1)
					{
						MessageUtils.showMessage(MainActivity.this, "No items selected to restore");
						return;
					}

					if (AppPaths.restorePath == null)
					{
						AppPaths.restorePath = Environment.getExternalStorageDirectory() + "/"
								+ getResources().getString(R.string.app_name);
					}

					File restoreFile = new File(AppPaths.restorePath);
					if (!restoreFile.exists())
					{
						restoreFile.mkdirs();
					}

					new RestoreItemsTask(selected).execute();
				}
			});
			dialog.setContentView(promptUi);
			dialog.show();

			break;
		}
		case R.id.rlMove:
		{
			// The selected paths go to MoveFileActivity, and a RESULT_OK return (9510) leaves
			// selection mode and reloads.
			ArrayList<String> selectedPaths = itemAdapter.getSelectedPaths();
			if(selectedPaths.size() > 0)
			{
				Intent intent = new Intent(getApplicationContext(), MoveFileActivity.class);
				intent.putExtra("filePaths", selectedPaths);
				startActivityForResult(intent, 9510);
			}
			else
			{
				showDelayedToast("Select atleast one item");
			}
			
			
			break;
		}
		case R.id.rlDelete:
			final Dialog deleteDialog = new Dialog(this, R.style.CustomDialogTheme);
			View deleteView = getLayoutInflater().inflate(R.layout.delete_dialog, null);

			((TextView) deleteView.findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
			((TextView) deleteView.findViewById(R.id.tv_dialogText)).setTypeface(AppLockUtils.typeface);

			deleteDialog.setContentView(deleteView);

			deleteView.findViewById(R.id.rlConfirm).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The selection is read when the user confirms, not when the dialog opens.
					ArrayList<FileItem> selected = itemAdapter.getSelectedItems();
					deleteDialog.dismiss();

					if (selected.size() < 1)
					{
						MessageUtils.showMessage(MainActivity.this, "No items selected to delete");
						return;
					}

					new DeleteItemsTask(selected).execute();
				}
			});

			deleteView.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					deleteDialog.dismiss();
				}
			});

			deleteDialog.show();

			break;
		default:
			break;
		}

	}

	RadioGroup.OnCheckedChangeListener sortChangeListener = new SortChangeListener();
	
	/**
	 * Reorders the loaded list in place without rescanning. It splits the items into files and
	 * folders in their current order, reverses both groups only when the new/old order changed,
	 * and regroups them by foldersFirst. A RadioGroup reports only real changes, so each order
	 * event flips the previous order exactly once: files [a, b, c] become [c, b, a]. The choice is
	 * saved and the popup closed.
	 */
	class SortChangeListener implements RadioGroup.OnCheckedChangeListener
	{

		@Override
		public void onCheckedChanged(RadioGroup arg0, int selected)
		{
			switch(selected)
			{
				case R.id.radioNew:
					isNewFirst = true;
					break;
					
				case R.id.radioOld:
					isNewFirst = false;
					break;
					
				case R.id.radioFolders:
					foldersFirst = true;
					break;
					
				case R.id.radioFiles:
					foldersFirst = false;
					break;
			}
			
			ArrayList<FileItem> folders = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			
			for ( FileItem item : items )
			{
				if ( item.isFile )
				{
					files.add(item);
				}
				else
				{
					folders.add(item);
				}
			}
			
			if(selected == R.id.radioNew || selected == R.id.radioOld)
			{
				if(!folders.isEmpty())
					Collections.reverse(folders);

				if(!files.isEmpty())
					Collections.reverse(files);
			}
			
			items.clear();
			
			if(foldersFirst)
			{
				items.addAll(folders);
				items.addAll(files);
			}
			else
			{
				items.addAll(files);
				items.addAll(folders);
			}
			
			if(isGrid)
			{
				gridView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			}
			else
			{
				listView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			}
			
			itemAdapter.notifyDataSetChanged();
			
			
			prefsEditor.putBoolean("isNewFirst", isNewFirst);
			prefsEditor.putBoolean("foldersFirst", foldersFirst);
			prefsEditor.apply();

			sortPopup.dismiss();
		}
		
	}
	
	/**
	 * Handles the import menu buttons; the menu is closed after every click, including on buttons
	 * that start nothing.
	 */
	private OnClickListener fabClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.fabcreatefile:
					
					Intent intent = new Intent(getApplicationContext(), ViewNoteActivity.class);
					
					// The note is named from the current time as month abbreviation, day, 12-hour
					// hour, minutes and seconds, and is placed in the current folder.
					String name = new SimpleDateFormat("MMM_d_hh_mm_ss").format(Calendar.getInstance().getTime());
					name += ".txt";
					
					intent.putExtra("filePath", AppPaths.rootPath + "/" + name);
					intent.putExtra("isnew", true);
					startActivityForResult(intent, createFileRequest);
					
					break;
				case R.id.fabgallery:
					startActivityForResult(new Intent(getApplicationContext(), NewImageAlbumActivity.class), imageAlbumRequest);
					
					break;
				case R.id.fabcreatefolder:
					
					showCreateFolderDialog();
					
					break;
				case R.id.fabvideoalbum:
					
					startActivityForResult(new Intent(getApplicationContext(), NewVideoAlbumActivity.class), videoAlbumRequest);
					
					break;
					
				case R.id.fabcamera:
					
					break;
					
				case R.id.fabrecordvideo:
					
					break;
			}
			
			importMenu.close(true);
		}
	};

	/**
	 * Reads the sort and style preferences, sets up ads, hints, views and listeners, makes sure
	 * the root folder exists, then starts the first loadItems. After that it may open the intruder
	 * screen, registers the face-down listener when enabled, and asks for storage permission when
	 * SecurityInit.isValid fails.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		isGrid = prefs.getBoolean("isGrid", false);
		isNewFirst = prefs.getBoolean("isNewFirst", false);
		foldersFirst = prefs.getBoolean("foldersFirst", true);
		
		prefsEditor = prefs.edit();

        instance = this;

        adLayout = (RelativeLayout) findViewById(R.id.rl_ad);
        
        // hideAd defaults to true, so ads load only when it has been set to false.
        if(!prefs.getBoolean("hideAd", true))
        {
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());

			adView.setAdListener(new AdLoadListener());
        }
        
		nightModeView = findViewById(R.id.viewNightMode);
		AppLockUtils.applyNightMode(nightModeView);

		emptyText = (TextView) findViewById(R.id.textView2);
		emptyText.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
		
		appUseCount = prefs.getInt("appUse", 0);
		
		// The hint shows while showHinttNew is unset or true, or at an appUse count of 10 unless
		// forgetHintNew is set; appUse goes up in onDestroy, so it counts finished sessions.
		if(prefs.getBoolean("showHinttNew", true) || (!prefs.getBoolean("forgetHintNew", false) && appUseCount == 10))
		{
			new Handler().postDelayed(new ShowInfoRunnable(), 1000);
		}

		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		
		FileAdapter.selectionEnabled = false;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		AppPaths.screenHeight = dm.heightPixels;
		AppPaths.screenWidth = dm.widthPixels;
		
		headerLayout = (RelativeLayout) findViewById(R.id.header);
		headerLayout.setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));

		addButtonLayout = (RelativeLayout) findViewById(R.id.rl_addBtn);
		
		headerEditLayout = (RelativeLayout) findViewById(R.id.header_edit);

		// With no folder chosen yet, the vault root inside internal storage is used and created if
		// missing.
		if (AppPaths.rootPath == null)
		{
			AppPaths.rootPath = getFilesDir() + "/" + "locker1762";
		}

		File rootDir = new File(AppPaths.rootPath);
		if (!rootDir.exists())
		{
			rootDir.mkdirs();
		}

		addButton = (ImageButton) findViewById(R.id.add_btn);
		addButton.setOnClickListener(this);

		gridStyleButton = (FrameLayout) findViewById(R.id.grid_style);
		gridStyleButton.setOnClickListener(this);

		listStyleButton = (FrameLayout) findViewById(R.id.list_style);
		listStyleButton.setOnClickListener(this);

		findViewById(R.id.rlCalc).setOnClickListener(this);
		findViewById(R.id.rlSetting).setOnClickListener(this);
		findViewById(R.id.rlSort).setOnClickListener(this);
		findViewById(R.id.rlCancel).setOnClickListener(this);
		findViewById(R.id.rlRestore).setOnClickListener(this);
		findViewById(R.id.rlMove).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		findViewById(R.id.rlInfo).setOnClickListener(this);

		applockButton = (ImageButton) findViewById(R.id.btn_applock);
		applockButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		importMenu = (FloatingActionMenu) findViewById(R.id.fab_import);
		importMenu.setClosedOnTouchOutside(true);

        FloatingActionButton fabCamera = (FloatingActionButton) findViewById(R.id.fabcamera);
        FloatingActionButton fabNoteBook = (FloatingActionButton) findViewById(R.id.fabcreatefile);
        FloatingActionButton fabCreateFolder = (FloatingActionButton) findViewById(R.id.fabcreatefolder);
        FloatingActionButton fabRecordVideo = (FloatingActionButton) findViewById(R.id.fabrecordvideo);
        FloatingActionButton fabVideoAlbum = (FloatingActionButton) findViewById(R.id.fabvideoalbum);
        FloatingActionButton fabImageAlbum = (FloatingActionButton) findViewById(R.id.fabgallery);

        fabCamera.setOnClickListener(fabClickListener);
        fabNoteBook.setOnClickListener(fabClickListener);
        fabImageAlbum.setOnClickListener(fabClickListener);
        fabCreateFolder.setOnClickListener(fabClickListener);
        fabRecordVideo.setOnClickListener(fabClickListener);
        fabVideoAlbum.setOnClickListener(fabClickListener);
        
        if (isGrid)
        {
        	listStyleButton.setVisibility(View.VISIBLE);
        	gridStyleButton.setVisibility(View.GONE);
        } else
        {
        	gridStyleButton.setVisibility(View.VISIBLE);
        	listStyleButton.setVisibility(View.GONE);
        }

		loadItems();

		if (prefs.getBoolean("isNew", false))
		{
			startActivity(new Intent(getApplicationContext(), AppIntruderActivity.class));
		}

		try
		{
			if (prefs.getBoolean("faceDown", false))
			{
				faceDownAction = prefs.getInt("selectedPos", 0);

				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				// The first accelerometer in the list is used; any failure here, such as a device
				// without one, is swallowed and face-down stays off.
				faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(faceDownListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception e)
		{
		}
		
		if( !SecurityInit.isValid(this) )
		{
			// When the platform asks for a rationale, the request waits until the user taps
			// through the explanation.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				AppLockUtils.showPermissionRationale(MainActivity.this, "Storage permissions are needed for Exploring.",
						new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								ActivityCompat.requestPermissions(MainActivity.this, storagePermissions, 47);
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(MainActivity.this, storagePermissions, 47);
			}
		}
	}

	private SensorEventListener faceDownListener = new FaceDownListener();
	
	/**
	 * Reacts to the z axis only; once a reading falls between -10 and -9 it latches
	 * faceDownTriggered, so the chosen action runs once for this activity.
	 */
	class FaceDownListener implements SensorEventListener
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			try
			{
				// z close to -g means the device lies screen-down
				float z = event.values[2];
				if (!(z > 9 && z < 10))
				{
					if (z > -10 && z < -9)
					{
						if (!faceDownTriggered)
						{
							faceDownTriggered = true;

							if (faceDownAction == 1)
							{
								AppLockUtils.launchApp(getApplicationContext(), getPackageManager(),
										prefs.getString("Package_Name", null));
							}

							if (faceDownAction == 2)
							{
								urlName = prefs.getString("URL_Name", null);
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlName)));
							}

							if (faceDownAction == 0)
							{
								Intent homeIntent = new Intent(Intent.ACTION_MAIN);
								homeIntent.addCategory(Intent.CATEGORY_HOME);
								homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(homeIntent);
							}
						}
					}
				}
			}
			catch (Exception e)
			{

			}
		}

	}
	
	@Override
	protected void onDestroy()
	{
		if (prefsEditor != null)
		{
			// Adds one to the use count read in onCreate; that count drives the hint dialog.
			prefsEditor.putInt("appUse", appUseCount + 1);
			prefsEditor.apply();
		}
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if(adView != null)
		{
			adView.destroy();
		}

		super.onDestroy();
	}
	
	/**
	 * The reload waits for the exit animation to end, so the old folder stays visible while it
	 * plays.
	 */
	class RefreshOnAnimationEnd implements AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			loadItems();
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{

		}

		@Override
		public void onAnimationStart(Animation animation)
		{

		}
	}
	
	/**
	 * position indexes the shared items list the attached adapter is built on. Files are opened by
	 * type constant; directories become the new root.
	 * Exceptions are swallowed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long arg3)
	{
		try
		{
			// position comes from whichever of the list or grid is showing, and both are built
			// over the shared items list.
			FileItem item = items.get(position);
			if (item.isFile)
			{
				lastPosition = position;

				int type = item.type;

				if ( type == AppPaths.TEXT_TYPE )
				{
					Intent intent = new Intent(getApplicationContext(), ViewNoteActivity.class);
					intent.putExtra("filePath", item.filePath);

					// The note viewer returns with code 423, and a RESULT_OK there triggers a
					// rescan.
					startActivityForResult(intent, 423);
				}
				else if ( type == AppPaths.IMAGE_TYPE )
				{
					Intent intent = new Intent(getApplicationContext(), ViewImageActivity.class);
					intent.putExtra("name", item.displayName);
					startActivity(intent);
					
					if(interstitialAd != null && interstitialAd.isLoaded())
				    {
				        interstitialAd.show();
				    }
				    
				}
				else if ( type == AppPaths.VIDEO_TYPE )
				{
					Intent intent = new Intent(getApplicationContext(), VideoViewNEWActivity.class);
					intent.putExtra("videoPath", item.filePath);
					startActivity(intent);
					
					if(interstitialAd != null && interstitialAd.isLoaded())
				    {
				        interstitialAd.show();
				    }
				    
				}

			}
			else
			{
				// Opening a folder clears the list and makes the folder the new root; the rescan
				// fills it again.
				FileAdapter.selectionEnabled = false;

				items.clear();
				AppPaths.rootPath = item.filePath;

				leavingFolder = false;
				animateOnLoad = true;

				loadItems();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returning true consumes the long press, so onItemClick does not also fire for it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3)
	{
		enterSelectionMode(position);
		
		return true;
	}
	
	/**
	 * The ad area is made visible only once a banner has actually loaded.
	 */
	class AdLoadListener extends AdListener
	{
		@Override
		public void onAdLoaded()
		{
			adLayout.setVisibility(View.VISIBLE);
			
			super.onAdLoaded();
		}
	}

	@Override
	protected void onPause()
	{
		if(adView != null) 
		{
			adView.pause();
		}
		super.onPause();
	}
	
	/**
	 * Applies night mode again and rebuilds the interstitial on each resume while ads are on;
	 * otherwise it clears the interstitial and hides the ad area. It also registers the face-down
	 * listener again after onStop removed it.
	 */
	@Override
	protected void onResume()
	{
		if(nightModeView != null)
		{
			AppLockUtils.applyNightMode(nightModeView);
		}

		if(prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		
		if(!prefs.getBoolean("hideAd", true))
		{
			if(adView != null)
			{
				adView.resume();
			}
			
			interstitialAd = new InterstitialAd(getApplicationContext());
		    interstitialAd.setAdUnitId(getResources().getString(R.string.intertitial_setting_sound_vibrate));
		    interstitialAd.loadAd(new AdRequest.Builder().build());
		}
		else if(adLayout != null)
		{
			interstitialAd = null;
			adLayout.setVisibility(View.GONE);
		}
		
		try
		{
			if( sensorManager != null )
			{
				sensorManager.registerListener(faceDownListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch ( Exception e )
		{
		}
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Unregisters the face-down listener, then schedules the one-second check, but only when
	 * telephonyManager was obtained.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
			if ( sensorManager != null )
			{
				sensorManager.unregisterListener(faceDownListener);
			}
		}
		catch ( Exception e )
		{
		}
		
		if ( telephonyManager != null )
		{
			Timer timer = new Timer();
			timer.schedule(new SecurityCheckTask(timer), 1000);
		}
	}
}
