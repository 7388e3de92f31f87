/*
 * Shows a settings screen where the user either turns the fake cover off at once or turns it on by
 * passing a trial screen. Tapping the second icon starts CoverTrialActivity with request code 131,
 * and only a RESULT_OK reply stores "isFakeCover" as true and moves the tick. If the "faceDown"
 * preference is set, an accelerometer listener runs one stored action the first time the phone
 * lies face down. In onStop a one-second timer checks for a call, another foreground app or a dark
 * screen, and then closes this screen and the other settings screens through their static instance
 * fields.
 */
package hider.calculator.photovault;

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
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import calculator.applock.AppLockUtils;
import calculator.applock.ApplockSettingActivity;
import calculator.applock.ListApplicationActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CoverActivity extends AppCompatActivity implements View.OnClickListener {

    FrameLayout icon0Layout, icon1Layout;
    ImageView tick0, tick1;
    /**
     * Set in onCreate and never cleared here, so it holds the most recently created instance;
     * CoverTrialActivity's exit task uses it to finish this screen.
     */
    public static CoverActivity instance;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Sensor sensor;
    View nightModeView;
    private SensorEventListener sensorListener;
    SensorManager sensorManager;
    /**
     * Read from "selectedPos" (default 0): 0 opens the home screen, 1 launches the stored package,
     * 2 opens the stored URL; any other value does nothing on face-down.
     */
    public int selectedPos;
    /**
     * Set to true on the first face-down reading and never reset in this class, so the action runs
     * at most once per activity instance.
     */
    boolean faceDownTriggered;
    String selectedUrl;

    /**
     * The listener is created once here, so the object registered in onCreate and onResume is the
     * same one that unregisterListener removes in onStop.
     */
    public CoverActivity() {
        sensorListener = new CoverActivity.FaceDownListener();
    }

    protected void onActivityResult(int request, int resultCode, Intent data) {

        // 131 matches the request code used in onClick. The trial screen sets RESULT_OK only after
        // a completed swipe, so leaving it with back reaches the else branch and leaves the
        // preference unchanged.
        if (request == 131 && resultCode == RESULT_OK) {
            Toast.makeText(getApplicationContext(),"Fake Cover has been set",Toast.LENGTH_SHORT).show();
            prefsEditor.putBoolean("isFakeCover",true);
            prefsEditor.apply();
            tick0.setVisibility(View.GONE);
            tick1.setVisibility(View.VISIBLE);
        } else if(request == 131 && resultCode != RESULT_OK) {
            Toast.makeText(getApplicationContext(), "Please complete action to apply cover.",
                    Toast.LENGTH_SHORT).show();
        }

        super.onActivityResult(request, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            // Turning the cover off needs no trial; the preference and ticks change at once.
            case R.id.flIcon0:
                tick0.setVisibility(View.VISIBLE);
                tick1.setVisibility(View.GONE);
                prefsEditor.putBoolean("isFakeCover",false);
                prefsEditor.apply();
                Toast.makeText(getApplicationContext(),"Fake Cover Disabled",Toast.LENGTH_SHORT).show();
                break;

            case R.id.flIcon1:
                // Nothing is stored here; the cover is enabled only in onActivityResult once the
                // trial succeeds.
                startActivityForResult(new Intent(getApplicationContext(),CoverTrialActivity.class),131);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_fake_cover);

        instance = this;

        nightModeView = findViewById(R.id.viewNightMode);
        AppLockUtils.applyNightMode(nightModeView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // One editor is kept for the screen's lifetime, and each put is followed by apply().
        prefsEditor = prefs.edit();
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        icon0Layout = (FrameLayout) findViewById(R.id.flIcon0);
        icon1Layout = (FrameLayout) findViewById(R.id.flIcon1);

        icon0Layout.setOnClickListener(this);
        icon1Layout.setOnClickListener(this);

        tick0 = (ImageView) findViewById(R.id.ivTick0);
        tick1 = (ImageView) findViewById(R.id.ivTick1);


        // Only the enabled case changes visibility; when the preference is false the ticks keep
        // the visibility they have in the layout.
        if(prefs.getBoolean("isFakeCover",false)){
            tick0.setVisibility(View.GONE);
            tick1.setVisibility(View.VISIBLE);
        }

        try {
            // When "faceDown" is false, sensorManager stays null, and onResume and onStop then
            // skip all sensor work. If the device lists no accelerometer, get(0) throws and the
            // empty catch leaves no listener registered.
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);

                sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * The up arrow acts like back and the method returns true; every other item goes to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuItem);

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    protected void onResume() {
        try {
            // The listener is registered again here because onStop removed it.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {}
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
        super.onResume();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        //stop listening for the face-down gesture while not visible
        try {
            if (sensorManager != null) {
                // Removes the listener from every sensor it was registered for.
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }

        //this is start a timer to check if user is in call or has left the app
        if (telephonyManager != null) {
            // The one-second delay lets whatever replaced this screen reach the foreground before
            // ExitCheckTask reads the foreground package.
            Timer t = new Timer();
            t.schedule(new CoverActivity.ExitCheckTask(), 1 * 1000);
        }

        super.onStop();
    }

    /**
     * Runs on the Timer's thread. The two checks are independent: a call or another foreground
     * package closes the settings chain, and a dark screen closes it and also opens
     * CalculatorActivity. If both hold, finish() runs twice.
     */
    class ExitCheckTask extends TimerTask {
        public void run() {
            try {
                // An exception from either check lands in the catch at the bottom, which also
                // skips the screen-off check below.
                if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    finish();
                    if (ListApplicationActivity.instance != null)
                        ListApplicationActivity.instance.finish();
                    if (ApplockSettingActivity.instance != null) {
                        ApplockSettingActivity.instance.finish();
                    }
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.finish();
                    }
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                }
                //if true, the screen has been turned off
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    finish();
                    if (ListApplicationActivity.instance != null)
                        ListApplicationActivity.instance.finish();
                    if (ApplockSettingActivity.instance != null) {
                        ApplockSettingActivity.instance.finish();
                    }
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.finish();
                    }
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                    // With CLEAR_TOP, if CalculatorActivity is already in the task, the activities
                    // above it are removed and it comes to the top.
                    Intent intent = new Intent(getApplicationContext(), CalculatorActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class FaceDownListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the z axis in m/s². A phone lying face down
                // reads about -9.8, which passes the open range (-10, -9). A tilted reading such
                // as -8.5 does not.
                float z = event.values[2];
                if ((z > 9) && (z < 10)) {
                }
                if ((z > -10) && (z < -9) && !faceDownTriggered) {
                    faceDownTriggered = true;

                    // The three checks are exclusive because selectedPos has only one value. A
                    // null package or URL string ends in the empty catch, or in whatever launchApp
                    // does with it.
                    if (selectedPos == 1) {
                        AppLockUtils.launchApp(getApplicationContext(),
                                getPackageManager(), prefs.getString("Package_Name", null));
                    }

                    if (selectedPos == 2) {
                        selectedUrl = prefs.getString("URL_Name", null);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selectedUrl)));
                    }

                    if (selectedPos == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK lets the launcher start as its own task rather than on top of
                        // this one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
