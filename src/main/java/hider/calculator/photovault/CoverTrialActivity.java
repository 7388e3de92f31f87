/*
 * Serves as the trial screen for the fake cover. A swipe across button1 long enough to count sets
 * RESULT_OK and closes the screen, which is the reply CoverActivity's request 131 waits for.
 * button2 shows an image and plays a slide animation on it. The face-down listener and the
 * one-second exit check follow CoverActivity's pattern. The exit check here also finishes
 * CoverActivity and cancels its own Timer.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import calculator.applock.AppLockUtils;
import calculator.applock.ApplockSettingActivity;
import calculator.applock.ListApplicationActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CoverTrialActivity extends AppCompatActivity {

    TelephonyManager telephonyManager;
    PowerManager powerManager;
    SharedPreferences prefs;
    Sensor sensor;
    ImageView imageView;
    private SensorEventListener sensorListener;
    SensorManager sensorManager;
    public int selectedPos;
    boolean faceDownTriggered;
    String selectedUrl;
    /**
     * All three values are in pixels along the button's x axis. swipeThreshold stays 0 until the
     * posted Runnable measures the button.
     */
    int swipeThreshold, touchUpX, touchDownX;

    public CoverTrialActivity() {
        sensorListener = new CoverTrialActivity.TrialFaceDownListener();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.applock_fake_cover_trial);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        imageView = (ImageView) findViewById(R.id.imageView1);
        // Loaded once and replayed on each tap of button2.
        final Animation slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_left_to_right);
        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageView.setVisibility(View.VISIBLE);
                imageView.startAnimation(slideAnimation);
            }
        });
        final Button button = (Button) findViewById(R.id.button1);
        // The Runnable runs after layout, when getWidth() is no longer 0. For a 600 px button: 45
        // * 600 / 100 = 270 px. Multiplying before dividing keeps integer precision.
        button.post(new Runnable() {
            @Override
            public void run() {
                swipeThreshold = 45 * button.getWidth() /100;
            }
        });
        // A tap that is not a long enough swipe only shows this hint. The click arrives because
        // the touch listener returns false for everything but a completed swipe.
        button.setOnClickListener(new SwipeHintClickListener());

        button.setOnTouchListener(new SwipeTouchListener());

        try {
            // Same setup as CoverActivity. If "faceDown" is false, sensorManager stays null, and
            // onResume and onStop then skip the sensor.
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
     * The up arrow calls onBackPressed. The method then still returns the superclass's result
     * rather than true.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuItem);

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    protected void onResume() {
        try {
            // The listener is registered again after onStop removed it.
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
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }

        //this is start a timer to check if user is in call or has left the app
        if (telephonyManager != null) {
            // Each onStop makes a new Timer, and the task receives it so that it can cancel it.
            Timer t = new Timer();
            t.schedule(new CoverTrialActivity.TrialExitCheckTask(t), 1 * 1000);
        }

        super.onStop();
    }

    /**
     * Same checks as CoverActivity's task. It also finishes CoverActivity, which started this
     * screen, so the whole settings chain closes. The Timer ends after this run.
     */
    class TrialExitCheckTask extends TimerTask {
        final Timer timer;

        TrialExitCheckTask(Timer timer) {
            this.timer = timer;
        }

        public void run() {
            // The Timer is cancelled before any check runs, so its thread ends after this run even
            // if a check below throws.
            timer.cancel();
            try {
                // If either call throws, control jumps to the catch and the screen-off check is
                // skipped.
                if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    finish();
                    if (ListApplicationActivity.instance != null)
                        ListApplicationActivity.instance.finish();
                    if (ApplockSettingActivity.instance != null) {
                        ApplockSettingActivity.instance.finish();
                    }
                    // CoverActivity opened this screen and stays below it, so it is closed with
                    // the rest of the chain.
                    if (CoverActivity.instance != null)
                        CoverActivity.instance.finish();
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
                    if (CoverActivity.instance != null)
                        CoverActivity.instance.finish();
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.finish();
                    }
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                    Intent intent = new Intent(getApplicationContext(), CalculatorActivity.class);
                    // CLEAR_TOP removes the activities above an existing CalculatorActivity in the
                    // task and brings it to the top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false so the button still handles press and click itself, except on a completed
     * swipe, which it consumes so that no hint click follows.
     */
    class SwipeTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // X is relative to the button's left edge.
                    touchDownX = (int) motionEvent.getX();
                    // This fallback covers a threshold still at 0 because the post has not run, or
                    // a narrow button. At width 111, 45 * 111 / 100 = 49, so 200 is used; at width
                    // 112 the threshold is 50 and stays.
                    if(swipeThreshold < 50)
                         swipeThreshold = 200;
                    break;

                case MotionEvent.ACTION_UP:

                    touchUpX = (int) motionEvent.getX();

                    // Only rightward motion can pass. With threshold 270, down at 40 and up at 320
                    // gives 280 ≥ 270, so the swipe succeeds. A leftward drag gives a negative
                    // difference and falls through to the hint click.
                    if ((touchUpX - touchDownX) >= swipeThreshold) {
                        // The result must be set before finish() so that CoverActivity receives
                        // RESULT_OK for request 131.
                        setResult(RESULT_OK);
                        finish();
                        return true;
                    }
                    break;
            }
            return false;
        }
    }

    class SwipeHintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Shown for any tap or swipe that ended without reaching the threshold.
            Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same handling as CoverActivity's listener. A face-down z between -10 and -9 runs the stored
     * action once, and faceDownTriggered blocks any repeat.
     */
    class TrialFaceDownListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {

            try {
                float z = event.values[2];
                if ((z > 9) && (z < 10)) {
                }
                // The open range (-10, -9) m/s² on the z axis means the phone is lying
                // screen-down. For example, -9.8 triggers the action.
                if ((z > -10) && (z < -9) && !faceDownTriggered) {
                    faceDownTriggered = true;

                    if (selectedPos == 1) {
                        AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    }

                    if (selectedPos == 2) {
                        selectedUrl = prefs.getString("URL_Name", null);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selectedUrl)));
                    }

                    if (selectedPos == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
