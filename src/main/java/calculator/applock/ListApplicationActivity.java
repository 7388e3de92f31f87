/*
 * Main app-lock screen: lists apps through AppListAdapter and toggles each app's lock state in
 * AppLockStore on tap. On first use (passSet defaults to true) it requires a pattern from
 * LockPatternActivity and closes if none is created. onPause decides whether the lock service
 * should run: if any package is locked and isFrozen is not set, it records startApplock and either
 * starts MyAppLockService or, when isAccess is set, broadcasts a stop. An optional accelerometer
 * listener reacts when the phone is laid face down. After onStop, a one-shot timer closes the
 * screen when the app has left the foreground.
 */
package calculator.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import calculator.applist.AppItem;
import calculator.applist.AppListAdapter;
import hider.calculator.photovault.CalculatorActivity;
import hider.calculator.photovault.DialogUtils;
import hider.calculator.photovault.MainActivity;
import hider.calculator.photovault.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import secret.applock.lockpattern.LockPatternActivity;

public class ListApplicationActivity extends Activity implements AdapterView.OnItemClickListener, AppListAdapter.Listener {

	AppLockStore lockStore;
	/**
	 * Static and set in onCreate; instance serves as the context for CheckUsageAccessRunnable,
	 * LockWatchTask and the service start in onPause.
	 */
	public static AppListAdapter appAdapter;
	public static ListApplicationActivity instance;
	private AdView adView;
	/**
	 * Set just before opening the usage-access settings so that LockWatchTask does not close this
	 * screen while settings is in front; onStart clears it again.
	 */
	private boolean skipLockCheck;
	SharedPreferences prefs;
	String urlName;
	SharedPreferences.Editor editor;
	TextView subtitleView;
	/**
	 * Request code of the pattern creation that onCreate launches.
	 */
	private final int requestCode = 1231;
	/**
	 * True for 2000 ms after the first BACK press; a second press inside that window exits.
	 */
	boolean backPressPending;
	/**
	 * Copied from the selectedPos preference: 0 goes to the home screen, 1 launches the
	 * Package_Name app and 2 opens URL_Name.
	 */
	public int sensorAction;
	Sensor sensor;
	SensorManager sensorManager;
	/**
	 * Only ever set to true in this class, so at most one face-down action fires per instance of
	 * the screen.
	 */
	boolean faceDownTriggered;
	private SensorEventListener faceDownListener = new FaceDownListener();
	TelephonyManager telephonyManager;
	PowerManager powerManager;
	boolean patternPending;

	class AdLoadListener extends AdListener {
		@Override
		public void onAdLoaded() {
			findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
			super.onAdLoaded();
		}
	}

	@Override
	public void onAppsLoading(boolean b) {

	}

	@Override
	public void onAppsLoaded() {
		subtitleView.setVisibility(View.GONE);

	}

	/**
	 * Runs the write on a background thread with no callback. An IOException is only printed, and
	 * nothing tells the caller whether the file was written.
	 */
	void saveLockBackground(Context context, final Bitmap bitmap) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				FileOutputStream out;
				try {
					out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute();
	}

	class ResetBackPressRunnable implements Runnable {
		@Override
		public void run() {
			backPressPending = false;
		}
	}

	/**
	 * Returns true when at least one activity handles the intent with the default category.
	 */
	public boolean isIntentResolvable(Intent intent) {
		List<ResolveInfo> resolveInfos = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfos.size() <= 0) {
			return false;
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void requestUsageAccess() {
		skipLockCheck = true;
		Intent requestIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
		requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(requestIntent, 111);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
		super.onActivityResult(requestCode, resultCode, intentData);
		// A created pattern sets passSet to false, so later launches skip pattern creation, and
		// records isPattern.
		if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
			editor.putBoolean("passSet", false);
			editor.putBoolean("isPattern", true);
			editor.apply();
			patternPending = false;
		} else if (requestCode == this.requestCode && resultCode != RESULT_OK) {
			Toast.makeText(this, "Must Create a pattern for your app lock", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// While MainActivity is open, BACK goes straight to the default handling. Otherwise the
		// first press only shows a toast and opens the 2-second window.
		if (MainActivity.instance != null || backPressPending) {
			super.onBackPressed();
			return;
		}
		backPressPending = true;
		Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new ResetBackPressRunnable(), 2000);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_applist);
		instance = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("hideAd", true)) {
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());
			adView.setAdListener(new AdLoadListener());
		}
		AppLockUtils.applyNightMode(this.findViewById(R.id.viewNightMode));
		this.findViewById(R.id.all_ll).setBackgroundColor(this.getResources().getColor(R.color.toolbar_color_unselected));
		AppLockUtils.typeface = Typeface.createFromAsset(this.getAssets(), "tf.ttf");
		subtitleView = (TextView) findViewById(R.id.textView2);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		editor = prefs.edit();
		((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
		ListView list = (ListView) findViewById(R.id.listView1);

		appAdapter = new AppListAdapter(this);
		appAdapter.setListener(this);
		list.setAdapter(appAdapter);

		list.setOnItemClickListener(this);

		lockStore = new AppLockStore(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Seeds lock_bg.jpg from bg/wallpaper1.jpg at full screen size only when the file is
		// missing; BackGroundsActivity later overwrites the same file.
		File lockBackground = new File(getFilesDir() + "/lock_bg.jpg");
		if (!lockBackground.exists())
			saveLockBackground(this, AppLockUtils.loadAssetBackground(this, "bg/wallpaper1.jpg", dm.widthPixels, dm.heightPixels));

		// On API 21 and above, if usage-stats access is missing, the permission dialog is shown
		// after 1 s, and only if a usage-access settings screen exists.
		if (Build.VERSION.SDK_INT > 20)
			if (!DialogUtils.hasUsageStatsPermission(instance)) {
				new Handler().postDelayed(new CheckUsageAccessRunnable(), 1000);
			}

		if (prefs.getBoolean("passSet", true)) {
			patternPending = true;
			Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);
			startActivityForResult(intent, requestCode);

		}
		// The hint and back buttons are offered only when MainActivity is open; otherwise both are
		// hidden.
		if (MainActivity.instance != null) {
			findViewById(R.id.rlHint).setOnClickListener(new HintClick());
			findViewById(R.id.rlBack).setOnClickListener(new BackClick());
		} else {
			findViewById(R.id.rlHint).setVisibility(View.GONE);
			findViewById(R.id.rlBack).setVisibility(View.GONE);
		}
		findViewById(R.id.rlSettings).setOnClickListener(new SettingsClick());
		try {
			if (prefs.getBoolean("faceDown", false)) {
				sensorAction = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				// Uses the first accelerometer the device reports. Any exception here, such as an
				// empty sensor list, is swallowed, so the screen still opens without the face-down
				// feature.
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {

		}
		String installerPackage = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			installerPackage = "com.google.android.packageinstaller";
		else
			installerPackage = "com.android.packageinstaller";
		// Registers the platform installer package in the store with value 0. Its name depends on
		// the API level: the Google one on M and above, the AOSP one below.
		this.lockStore.addPackage(installerPackage, 0);
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	class HintClick implements View.OnClickListener {
		public void onClick(View v) {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(ListApplicationActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(ListApplicationActivity.this);
			}
			builder.setTitle("Hint" + " (Shortcut)");
			builder.setIcon(R.drawable.icon_hint);
			builder.setMessage(getResources().getString(R.string.hint_applock));

			builder.setNeutralButton("Ok Got it", new DismissClick());
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		class DismissClick implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}
	}

	class SettingsClick implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			try {
				startActivity(new Intent(getApplicationContext(), ApplockSettingActivity.class));
			} catch (Exception e) {
				Intent i = new Intent(getApplicationContext(), ApplockSettingActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);

		}
	}

	class BackClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			onBackPressed();

		}
	}

	class CheckUsageAccessRunnable implements Runnable {
		@Override
		public void run() {
			if (isIntentResolvable(new Intent("android.settings.USAGE_ACCESS_SETTINGS")))
				DialogUtils.showPermissionDialog(instance);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Non-lockable rows ignore taps. For lockable rows the state is flipped, the icon is
		// updated at once, and the store receives 1 for locked or 0 for unlocked.
		final AppItem info = (AppItem) appAdapter.getItem(position);
		if (info.isLockable()) {
			info.locked = !info.locked;
			((ImageView) view.findViewById(R.id.applist_item_image)).setImageResource(info.locked ? R.drawable.app_lock : R.drawable.app_unlock);
			String pkgName = info.packageName;

			// Rows 1 and 2 of the adapter are also mirrored into the wifiLock and btLock
			// preferences.
			if ((position == 1 || position == 2)) {
				switch (position) {
					case 1:
						editor.putBoolean("wifiLock", info.locked);
						break;
					case 2:
						editor.putBoolean("btLock", info.locked);
						break;
				}
				editor.apply();
			}
			lockStore.setLockState(pkgName, info.locked ? 1 : 0);
		}
	}

	@Override
	protected void onPause() {
		// The service state is decided from the store on every pause, e.g. one locked package
		// gives isLocked 1. When isFrozen is true, nothing is started, stopped or recorded.
		int isLocked = 0;
		if (lockStore != null)
			if (lockStore.getLockedPackages().size() > 0)
				isLocked = 1;
		if (adView != null)
			adView.pause();
		if (!prefs.getBoolean("isFrozen", false)) {
			if (isLocked == 1) {
				editor.putBoolean("startApplock", true);
				editor.apply();
				// With isAccess set, the stop broadcast is sent even though packages are locked.
				if (prefs.getBoolean("isAccess", false)) {
					sendBroadcast(new Intent(AppLockUtils.STOP_SERVICE_ACTION));
				} else {
					startService(new Intent(instance, MyAppLockService.class));
					sendBroadcast(new Intent(AppLockUtils.START_SERVICE_ACTION));
				}
			} else {
				editor.putBoolean("startApplock", false);
				editor.apply();
				sendBroadcast(new Intent(AppLockUtils.STOP_SERVICE_ACTION));
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (adView != null)
			adView.resume();
		if (prefs == null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		try {
			// Re-registers the face-down listener that onStop removed; sensorManager is non-null
			// only when the faceDown preference was on in onCreate.
			if (sensorManager != null)
				sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {

		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clears skipLockCheck on return from the settings screen, so later stops are checked
		// again.
		skipLockCheck = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (sensorManager != null)
				sensorManager.unregisterListener(faceDownListener);
		} catch (Exception e) {

		}
		// One second after stop, LockWatchTask closes this screen and MainActivity if a call is
		// active or this app is no longer in the foreground. If the screen is off, it opens
		// CalculatorActivity. The task cancels its timer when done, so the thread ends with it.
		if (telephonyManager != null) {
			Timer timer = new Timer();
			timer.schedule(new LockWatchTask(timer), 1000);
		}

	}

	class FaceDownListener implements SensorEventListener {

		public FaceDownListener() {
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// A face-down phone reads about -9.8 on z and passes the check below; lying face
				// up gives about +9.8 and is ignored.
				float z = event.values[2];
				// acts only when the device lies face down
				if ((z <= 9 || z >= 10) && z > -10 && z < -9) {
					if (!faceDownTriggered) {
						faceDownTriggered = true;
						if (sensorAction == 1)
							AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString(
									"Package_Name", null));

						if (sensorAction == 2) {
							urlName = prefs.getString("URL_Name", null);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlName));
							startActivity(i);
						}

						if (sensorAction == 0) {
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						}
					}
				}
			} catch (Exception e) {

			}
		}
	}

	class LockWatchTask extends TimerTask {
		Timer timer;

		LockWatchTask(Timer timer) {
			this.timer = timer;
		}

		public void run() {
			try {
				// The first branch closes this screen and MainActivity during a call or when the
				// foreground package name does not contain this app's package, unless
				// skipLockCheck is set. The screen-off branch below ignores skipLockCheck.
				// Exceptions are swallowed, and the finally block always cancels the timer.
				if ((AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(instance).contains(getPackageName()))
						&& !skipLockCheck) {
					if (MainActivity.instance != null) {
						MainActivity.instance.finish();
						MainActivity.instance = null;
					}
					finish();
				}
				if (!AppLockUtils.isScreenOn(powerManager)) {
					startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
					if (MainActivity.instance != null) {
						MainActivity.instance.finish();
						MainActivity.instance = null;
					}
					finish();
				}
			} catch (Exception e) {

			} finally {
				timer.cancel();
			}
		}
	}
}
