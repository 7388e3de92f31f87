/*
 * Shows the images of one MediaStore bucket, named by the "albumName" intent extra, as a
 * selectable grid and returns the chosen paths to the caller. onCreate starts a background load
 * through loadImages, and onLoaded then fills the header and builds the PhotoAdapter, which
 * reports selection counts back through onSelectionChanged. The confirm button sends the selected
 * paths as the "paths" extra with RESULT_OK. When the "faceDown" preference is on, an
 * accelerometer listener runs a chosen action when the phone is turned face down, and onStop
 * schedules a check that may close the chain of picker screens.
 */
package test.multiImage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.AppLockUtils;

import com.vault.paths.AppPaths;

import hider.calculator.photovault.CalculatorActivity;
import hider.calculator.photovault.ImportActivity;
import hider.calculator.photovault.MainActivity;
import hider.calculator.photovault.R;

import test.multiImage.ImageSelection.SelectionCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NewImagePhotoActivity extends Activity implements View.OnClickListener, SelectionCallback {
	ImageView albumThumb;
	TextView albumNameView, countView, selectedCountView;
	PhotoAdapter photoAdapter;
	private GridView gridView = null;

	class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Until the background load has set the adapter nothing is selected.
			ArrayList<String> paths = photoAdapter == null ? new ArrayList<String>() : photoAdapter.getSelectedPaths();
			if (paths.isEmpty()) {
				Toast.makeText(NewImagePhotoActivity.this, "must select atleast One Image", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent();
				// The caller receives a String ArrayList under "paths", in list order, which is
				// newest first.
				intent.putExtra("paths", paths);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * Turns each row of a MediaStore query for the bucket named albumName, newest first, into an
	 * ImageItem, taking column index 1 as the path. It runs on the AsyncTask's background thread.
	 * On any exception it prints the trace and returns what it has collected so far, which may be
	 * empty; onLoaded shows an empty list as the no-image state.
	 */
	private ArrayList<ImageItem> loadImages(String albumName) {
		ArrayList<ImageItem> imageList = new ArrayList<ImageItem>();
		try {
			Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { albumName },
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					String path = c.getString(1);
					// Every entry gets isFile and direct set to true and uses the file name as its
					// display name.
					imageList.add(new ImageItem(path, true, new File(path).getName(), true));
				} while (c.moveToNext());
				c.close();
			} else {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageList;
	}

	@Override
	public void onSelectionChanged(int count) {
		// PhotoAdapter calls this after each selection change, passing its running count.
		selectedCountView.setText(count + " items(s) selected");
	}

	@Override
	public void onClick(View v) {
		// The adapter is set only when the background load has finished.
		if (photoAdapter == null)
			return;
		switch (v.getId()) {
		case R.id.rlDeselectAll:
			photoAdapter.clearSelection();
			break;
		case R.id.rlSelectAll:
			photoAdapter.toggleSelectAll();
			break;
		}
	}

	public int actionMode;
	SensorManager sensorManager;
	Sensor flipSensor;
	private SensorEventListener sensorListener = new FlipSensorListener();
	PowerManager pm;
	TelephonyManager mTelephonyManager;
	String url;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_new_video_images);
		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
		findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		prefs = PreferenceManager.getDefaultSharedPreferences(NewImagePhotoActivity.this.getApplicationContext());
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		gridView = (GridView) findViewById(R.id.gridview);
		albumThumb = (ImageView) findViewById(R.id.iv_albumThumb);
		android.widget.RelativeLayout.LayoutParams params;
		// The album thumbnail side is a quarter of the screen width, e.g. 720*120/480 = 180 px;
		// tablet or landscape uses the height instead, e.g. 1280*120/480 = 320 px.
		params = new RelativeLayout.LayoutParams(AppPaths.screenWidth * 120 / 480, AppPaths.screenWidth * 120 / 480);
		if (NewImageAlbumActivity.isTablet || NewImageAlbumActivity.isLandscape) {
			params = new RelativeLayout.LayoutParams(AppPaths.screenHeight * 120 / 480, AppPaths.screenHeight * 120 / 480);
		}
		albumThumb.setLayoutParams(params);
		albumNameView = (TextView) findViewById(R.id.tv_albumName);
		countView = (TextView) findViewById(R.id.tv_count);
		selectedCountView = (TextView) findViewById(R.id.tv_selected_count);
		albumNameView.setTypeface(AppLockUtils.typeface);
		countView.setTypeface(AppLockUtils.typeface);
		selectedCountView.setTypeface(AppLockUtils.typeface);

		final String albumName = getIntent().getStringExtra("albumName");
		// MediaStore is queried off the main thread, and onPostExecute hands the list to onLoaded
		// on the main thread. Until then photoAdapter stays null, which both click handlers check.
		new AsyncTask<Void, Void, ArrayList<ImageItem>>() {
			@Override
			protected ArrayList<ImageItem> doInBackground(Void... voids) {
				return loadImages(albumName);
			}

			@Override
			protected void onPostExecute(final ArrayList<ImageItem> result) {
				onLoaded(result);
			}
		}.execute();

		findViewById(R.id.rlGetSelected).setOnClickListener(new ConfirmClickListener());
		findViewById(R.id.rlSelectAll).setOnClickListener(this);
		findViewById(R.id.rlDeselectAll).setOnClickListener(this);
		try {
			// The flip action runs only when "faceDown" is on. "selectedPos" picks the action: 0
			// goes to the home screen, 1 launches an app, 2 opens a URL. The first accelerometer
			// in the list is used, and any failure while setting it up is ignored.
			if (prefs.getBoolean("faceDown", false)) {
				actionMode = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				flipSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, flipSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {

		}
	}

	@SuppressWarnings("deprecation")
	protected void onLoaded(ArrayList<ImageItem> imgList) {
		albumNameView.setText(getIntent().getStringExtra("albumName"));
		countView.setText(imgList.size() + " Picture(s)");

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		// An empty album hides the grid, the header and the confirm button and shows the no-image
		// text. photoAdapter then stays null, so Select All and Deselect All do nothing.
		if (imgList.size() < 1) {
			findViewById(R.id.tvNoImage).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_header).setVisibility(View.GONE);
			findViewById(R.id.rlGetSelected).setVisibility(View.GONE);
			gridView.setVisibility(View.GONE);
			return;
		}
		// The newest image, first in the list, is decoded as a bitmap and shown as a circle by
		// wrapping it in a circular RoundedBitmapDrawable instead of setting the bitmap directly.
		com.bumptech.glide.Glide.with(getApplicationContext()).load(imgList.get(0).path).asBitmap().centerCrop().error(R.drawable.error_image).into(new com.bumptech.glide.request.target.BitmapImageViewTarget(albumThumb) {
			@Override
			protected void setResource(Bitmap bitmap) {
				android.support.v4.graphics.drawable.RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(NewImagePhotoActivity.this.getResources(), bitmap);
				circularBitmapDrawable.setCircular(true);
				albumThumb.setImageDrawable(circularBitmapDrawable);
			}
		});
		// This activity is passed as the SelectionCallback, and the toggles are made visible so
		// each cell can be picked.
		photoAdapter = new PhotoAdapter(this, imgList, false, NewImagePhotoActivity.this);
		photoAdapter.setCheckVisibility(View.VISIBLE);
		gridView.setAdapter(photoAdapter);
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();

	}

	@Override
	protected void onResume() {
		try {
			if (sensorManager != null) {
				// This registers again the listener that onStop removes, but only when
				// sensorManager was set up in onCreate.
				sensorManager.registerListener(sensorListener, flipSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {

		}
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
		} catch (Exception e) {

		}
		// One second after the activity stops, ExitCheckTask runs on the new Timer's thread to
		// decide whether to close the picker screens.
		if (mTelephonyManager != null) {
			Timer exitCheckTimer = new Timer();
			exitCheckTimer.schedule(new ExitCheckTask(exitCheckTimer), 1000);
		}
	}

	/**
	 * Runs on a Timer thread. If a call is active or another package is in front, the chain of
	 * picker screens is closed. If the screen is off, the calculator screen is started before
	 * closing them. Any exception, such as an instance not being set, ends the check silently. The
	 * task cancels its timer when done, so the thread ends with it.
	 */
	class ExitCheckTask extends TimerTask {
		Timer timer;

		ExitCheckTask(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			try {
				if (AppLockUtils.isInCall(mTelephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
					MainActivity.instance.finish();
					NewImageAlbumActivity.instance.finish();
					ImportActivity.currentActivity.finish();
					finish();
				}
				if (!AppLockUtils.isScreenOn(pm)) {
					startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
					MainActivity.instance.finish();
					NewImageAlbumActivity.instance.finish();
					ImportActivity.currentActivity.finish();
					finish();
				}
			} catch (Exception e) {

			} finally {
				timer.cancel();
			}
		}
	}

	class FlipSensorListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {
		}

		// flip for phone
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			try {
				// values[2] is the z-axis acceleration. About -9.8 m/s² means the screen faces the
				// ground, while the empty branch for about +9.8, face up, does nothing.
				float value = sensorEvent.values[2];
				if (value > 9 && value < 10) {
				} else if (value > -10 && value < -9) {
					// actionDone is only ever set, never cleared, in this class, so at most one
					// action fires per activity instance.
					if (!actionDone) {
						actionDone = true;
						if (actionMode == 1) {
							// Mode 1 launches the package stored under "Package_Name".
							AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
						}
						if (actionMode == 2) {
							url = prefs.getString("URL_Name", null);
							// Mode 2 opens the URL stored under "URL_Name" with ACTION_VIEW.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						if (actionMode == 0) {
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							// Mode 0 sends the user to the home screen, and NEW_TASK lets the
							// launcher start in its own task.
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startMain);
						}
					}
				}
			} catch (Exception e) {

			}
		}
	}

	boolean actionDone;
}
