/*
 * Shows one intruder photo full screen, with its capture time, app name and file path passed in
 * through the launching intent, and lets the user copy it into the vault's intruder folder or
 * delete it. When the "faceDown" preference is on, an accelerometer listener runs a stored action
 * the first time the device lies face down. That listener is registered in onCreate and onResume
 * and removed in onStop. Each onStop also schedules a one-shot timer task that, a second later,
 * finishes the vault screens if a call is active or another app is in front, and returns to the
 * calculator when the display is off.
 */
package hider.calculator.photovault;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.AppLockUtils;
import calculator.applock.ListApplicationActivity;

import com.bumptech.glide.Glide;
import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExpandIntruderActivity extends AppCompatActivity {

	String photoPath;
	/**
	 * Row index of this photo in the intruder list, passed as "pos" with 0 as the default; the
	 * delete action uses it to drop the same row from AppIntruderActivity.
	 */
	int photoPos;
	
	TelephonyManager telephonyManager;

	/**
	 * The action run on face down, read from the "selectedPos" preference in onCreate only when
	 * faceDown is on.
	 */
	public int selectedPos;
	String url;


	private SensorEventListener sensorListener = new SensorListener();

	SensorManager sensorManager;
	Sensor sensor;
	/**
	 * Set on the first face-down reading and never cleared in this class, so the action runs at
	 * most once for each instance of this screen.
	 */
	boolean sensorTriggered;
	SharedPreferences prefs;
	PowerManager powerManager;





	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_view_selfie);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String time = getIntent().getStringExtra("time");
		String appName = getIntent().getStringExtra("appName");
		photoPath = getIntent().getStringExtra("path");
		photoPos = getIntent().getIntExtra("pos", 0);

		TextView tvTime = (TextView) findViewById(R.id.tvTime);
		tvTime.setText(time);

		TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
		tvAppName.setText("This guy is trying to break in your " + appName + ". we catch him.");

		PhotoView pvImage = (PhotoView) findViewById(R.id.ivImage);

		// Glide loads the file at the given path in the background and sets the image into the
		// zoomable PhotoView.
		Glide
				.with(this)
				.load(photoPath)
				.into(pvImage);

		

		try{
			// Without faceDown, sensorManager stays null, and onResume and onStop test for that
			// before touching the listener.
			if(prefs.getBoolean("faceDown", false)){
				selectedPos = prefs.getInt("selectedPos",0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);


				List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
				// Takes the first accelerometer; an empty list throws here, the catch below
				// swallows it, and no listener is registered in onCreate.
				sensor = sensorList.get(0);

				//now register sensor listener
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}	
		} catch(Exception e){

		}



	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_selfie, menu);
		return true;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// Respond to the action bar's Up/Home button

		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_save:
			final Dialog dialog1 = new Dialog(ExpandIntruderActivity.this, 
					R.style.CustomDialogTheme);
			LayoutInflater inflater1 = getLayoutInflater();
			View dialogView1 = inflater1.inflate(R.layout.delete_dialog, null);

			TextView tvSaveTitle = (TextView)dialogView1.findViewById(R.id.textView1);
			tvSaveTitle.setTypeface(AppLockUtils.typeface);
			tvSaveTitle.setText("Lock Selfie");
			TextView tvDialog = (TextView) dialogView1.findViewById(R.id.tv_dialogText);
			tvDialog.setText("Save and lock this intruder photo with your locked picture albums?");
			tvDialog.setTypeface(AppLockUtils.typeface);
			dialog1.setContentView(dialogView1);

			View confirmSave = dialogView1.findViewById(R.id.rlConfirm);
			confirmSave.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					boolean alreadyExist = true;
					// The destination folder is inside app-private storage; alreadyExist records
					// whether it existed before this save.
					File file = new File(getFilesDir()+"/locker1762/IntruderSelfie");

					if(!file.exists())
					{
						alreadyExist = false;
						// mkdir creates only this last folder, so the locker1762 parent must
						// already exist for the copy to land.
						file.mkdir();
					}
					try {
					    // The copy keeps the source file name, so saving the same photo twice
					    // writes to the same target file.
					    org.apache.commons.io.FileUtils.copyFile(new File(photoPath), new File(file, new File(photoPath).getName()));
						Toast.makeText(getApplicationContext(), "Photo copied to locker", Toast.LENGTH_SHORT).show();
						
						// MainActivity is told about the folder only when this save created it, so
						// later saves do not add it again.
						if(MainActivity.instance != null && !alreadyExist)
							MainActivity.instance.addIntruderFolder(file.getAbsolutePath());
					} catch (IOException e)
					{
						Toast.makeText(getApplicationContext(), "error, not copied", Toast.LENGTH_SHORT).show();
					}
					

					// Reached after both success and an IOException, so the dialog closes either
					// way.
					dialog1.dismiss();
				}
			});
			View cancelSave = dialogView1.findViewById(R.id.rlCancel);
			cancelSave.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog1.dismiss();
				}
			});

			dialog1.show();
			break;
		case R.id.action_delete:

			final Dialog dialog = new Dialog(ExpandIntruderActivity.this, 
					R.style.CustomDialogTheme);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.delete_dialog, null);

			TextView tvDeleteTitle = (TextView)dialogView.findViewById(R.id.textView1);
			tvDeleteTitle.setTypeface(AppLockUtils.typeface);
			TextView tvDeleteText = (TextView) dialogView.findViewById(R.id.tv_dialogText);
			tvDeleteText.setText("Delete this intruder selfie picture?");
			tvDeleteText.setTypeface(AppLockUtils.typeface);
			dialog.setContentView(dialogView);
			View confirmDelete = dialogView.findViewById(R.id.rlConfirm);
			confirmDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					IntruderPhotoRemover intruderPhotoRemover = new IntruderPhotoRemover(getApplicationContext());
					// Removes the record before the file itself, then drops the list row at
					// photoPos so the intruder list matches, when that list is still open.
					intruderPhotoRemover.removePhoto(photoPath);
					new File(photoPath).delete();
					if(AppIntruderActivity.instance != null) AppIntruderActivity.instance.removeItem(photoPos);
					finish();
					dialog.dismiss();
				}
			});

			View cancelDelete = dialogView.findViewById(R.id.rlCancel);
			cancelDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
			break;
		}
		// Handled items still fall through to the superclass, and its result is what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onPause() {
		// Each pause plays R.anim.exit as the outgoing animation, with no incoming animation.
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	@Override
	protected void onResume() {
		try{
			// Re-registers the listener that onStop removed, so face-down detection resumes when
			// the user comes back to this screen.
			if(sensorManager != null) sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} catch(Exception e){

		}
		super.onResume();
	}

	@Override
	protected void onStart() {


		super.onStart();
	}

	@Override
	protected void onStop() {
		try{
			if(sensorManager != null) sensorManager.unregisterListener(sensorListener);
		} catch(Exception e){

		}
		// One second after this screen stops, check on a timer thread whether the user left the
		// vault. The task cancels its timer when done, so the thread ends with it.
		if(telephonyManager != null) {
			Timer timer = new Timer();
			timer.schedule(new ExitCheckTask(timer), 1000);
		}
		super.onStop();
	}


	// Closes the vault screens when a call is active, another app is in front or the screen is off
	class ExitCheckTask extends TimerTask
	{
		Timer timer;

		ExitCheckTask(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			try{
				// A call in progress, or any foreground package other than this app, counts as
				// leaving; every vault screen that is still open is finished through its static
				// instance.
				if(AppLockUtils.isInCall(telephonyManager) ||
						!AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
				{
					finish();
					if(ListApplicationActivity.instance != null) ListApplicationActivity.instance.finish();
					if(ApplockSettingActivity.instance != null) ApplockSettingActivity.instance.finish();
					if(AppIntruderActivity.instance != null) AppIntruderActivity.instance.finish();
					if(SettingActivity.instance != null) SettingActivity.instance.finish();
					if(MainActivity.instance != null) MainActivity.instance.finish();
				}

				// This is checked even when the first branch already ran, so a screen-off case
				// also opens CalculatorActivity, and FLAG_ACTIVITY_CLEAR_TOP reuses an existing
				// calculator by finishing the activities above it.
				if(!AppLockUtils.isScreenOn(powerManager))
				{
					finish();
					if(ListApplicationActivity.instance != null) ListApplicationActivity.instance.finish();
					if(ApplockSettingActivity.instance != null) ApplockSettingActivity.instance.finish();
					if(AppIntruderActivity.instance != null) AppIntruderActivity.instance.finish();
					if(SettingActivity.instance != null) SettingActivity.instance.finish();
					if(MainActivity.instance != null) MainActivity.instance.finish();

					Intent intent = new Intent(getApplicationContext(), CalculatorActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					// The return still runs the finally block, so the timer is cancelled on every
					// path.
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				timer.cancel();
			}

		}

	}




	// Runs the selected action once the device is turned face down
	class SensorListener implements SensorEventListener
	{
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try	{
				float z = event.values[2];
				// Fires only when z lies strictly between -10 and -9, close to gravity for a
				// device lying face down; a reading of -9.8 triggers, while -8.5 or 9.8 do not.
				if(!(z > 9 && z < 10) && z > -10 && z < -9 && !sensorTriggered)
				{
					sensorTriggered = true;
					// selectedPos comes from preferences: 1 launches the stored package,
					// 2 opens the stored URL and 0 goes to the home screen.
					if(selectedPos == 1) {
						// Package_Name is read with a null default and passed to launchApp
						// unchanged.
						AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
					}
					if (selectedPos == 2)
					{
						// A missing URL_Name gives null, and Uri.parse then throws; the catch
						// below swallows that after sensorTriggered is already set, so nothing
						// further happens.
						url=prefs.getString("URL_Name",null);
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
					if(selectedPos == 0) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						// NEW_TASK is set on the home intent; values of selectedPos other than 0,
						// 1 and 2 match no branch, and nothing is launched.
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
					}
				}
			}catch(Exception e){

			}

		}
	}

}
