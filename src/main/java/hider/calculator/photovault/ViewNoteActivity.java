/*
 * Edits one text note stored at the path passed in the starting intent. On create it either reads
 * the file into the edit box or creates an empty file. Save writes the box back and may rename the
 * file after its opening characters. Cancel and back delete the file when the "isnew" extra marked
 * it as freshly created. For an existing note with the "faceDown" preference on, an accelerometer
 * listener reacts to the device lying face down. Stopping schedules a one-second check that can
 * close this screen together with the main and import screens.
 */
package hider.calculator.photovault;

import android.app.Activity;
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
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import calculator.applock.AppLockUtils;
import calculator.applock.MessageUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ViewNoteActivity extends Activity implements View.OnClickListener {

    EditText noteEditText;
    /**
     * Comes from the "filePath" extra and must be present, since onCreate builds noteFile from it;
     * saveNote writes through this path but renames through noteFile.
     */
    String filePath;
    File noteFile;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    private AdView adView;
    /**
     * Read from the "isnew" extra; when true, leaving by cancel or back deletes the file so an
     * unsaved note leaves nothing behind.
     */
    boolean isNewNote;
    String pendingText = "";
    Sensor sensor;
    /**
     * Copied from "selectedPos" only when face-down is enabled: 0 goes to the home screen, 1
     * launches the package in "Package_Name", 2 opens "URL_Name"; any other value triggers
     * nothing.
     */
    public int selectedAction;
    /**
     * Stays null unless onCreate set up face-down detection, which makes the register and
     * unregister calls in onResume and onStop do nothing.
     */
    SensorManager sensorManager;
    SharedPreferences prefs;
    String url;
    /**
     * Set by the first matching face-down reading and never reset in this class, so one instance
     * of this screen acts at most once.
     */
    boolean sensorTriggered;
    private SensorEventListener sensorListener = new FaceDownSensorListener();

    /**
     * Shows the ad container only once an ad has actually loaded.
     */
    class AdLoadedListener extends AdListener {

        @Override
        public void onAdLoaded() {
            findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }
    }

    /**
     * Writes the text first and closes the writer, then renames. The rename then moves a file
     * whose contents are complete. Only a successful write sets RESULT_OK and closes the editor;
     * a failed one shows a message and keeps the text on screen.
     */
    private void saveNote() {

        try {
            OutputStreamWriter osw = new OutputStreamWriter(
                    new FileOutputStream(new File(filePath)));
            osw.write(noteEditText.getText().toString());
            osw.close();

            // The new file name is the first 8 characters of the text, e.g. "Shopping list"
            // becomes "Shopping.txt" in the same folder. A note already holding that name is
            // not replaced: this one then keeps its own name.
            String newName = noteEditText.getText().toString();
            if (newName.length() > 8)
                newName = newName.substring(0, 8);
            File namedFile = new File(noteFile.getParent() + "/" + newName
                    + ".txt");
            if (!namedFile.exists())
                noteFile.renameTo(namedFile);
            setResult(RESULT_OK);
            finish();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            MessageUtils.showMessage(this, "Can not save the note");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            MessageUtils.showMessage(this, "Can not save the note");
        }
    }

    /**
     * Same outcome as the cancel button: the result is cancelled and a new note's file is deleted
     * before the screen closes.
     */
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        if (this.isNewNote) {
            this.noteFile.delete();
        }
        super.onBackPressed();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBtnCancel:
                if (isNewNote) {
                    noteFile.delete();
                }
                setResult(RESULT_CANCELED);
                finish();
                return;
            case R.id.rlBtnSave:
                // Empty text is refused here because saveNote would cut "" to "" and try to rename
                // the note to ".txt".
                if (noteEditText.getText().toString().length() < 1) {
                    MessageUtils.showMessage(this,
                            "Can not create empty notes");
                    return;
                }
                saveNote();
                return;
            default:
                return;
        }
    }

    /**
     * Face-down detection is started only on the branch where the file already existed; a missing
     * path gets an empty file instead.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep-screen-on is added here and cleared in onDestroy, so it only lasts while this screen
        // exists.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_view_note);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "hideAd" defaults to true, so ads load only when that preference has been stored as
        // false.
        if (!this.prefs.getBoolean("hideAd", true)) {
            this.adView = (AdView) findViewById(R.id.adView);
            this.adView.loadAd(new AdRequest.Builder().build());
            this.adView.setAdListener(new AdLoadedListener());
        }
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.rl_save).
                setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        TextView tv_date = (TextView) findViewById(R.id.tv_for_Date);
        tv_date.setTypeface(AppLockUtils.typeface);
        TextView tv_save = (TextView) findViewById(R.id.tvSave);
        tv_save.setTypeface(AppLockUtils.typeface);
        TextView tv_cancel = (TextView) findViewById(R.id.tvCancel);
        tv_cancel.setTypeface(AppLockUtils.typeface);
        this.noteEditText = (EditText) findViewById(R.id.etText);
        findViewById(R.id.rlBtnSave).setOnClickListener(this);
        findViewById(R.id.rlBtnCancel).setOnClickListener(this);
        Intent intent = getIntent();
        this.filePath = intent.getStringExtra("filePath");
        this.isNewNote = intent.getBooleanExtra("isnew", false);
        this.noteFile = new File(this.filePath);
        if (this.noteFile.exists()) {
            StringBuilder contents = new StringBuilder();
            try {
                String line;
                BufferedReader input = new BufferedReader(new FileReader(this.noteFile));
                while (true) {
                    line = input.readLine();
                    if (line == null) {
                        break;
                    }
                    // readLine drops line endings, so each line is rewritten with "\n"; a file
                    // without a final newline gains one when saved, and "\r\n" endings become
                    // "\n".
                    contents.append(line + "\n");
                }
                this.noteEditText.setText(contents);
                input.close();
            } catch (IOException ioe) {
            }
            try {
                if (this.prefs.getBoolean("faceDown", false)) {
                    this.selectedAction = this.prefs.getInt("selectedPos", 0);
                    this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    // Uses the first accelerometer listed; if the list is empty, get(0) throws and
                    // the catch below leaves the listener unregistered.
                    this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                    this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            } catch (Exception e) {
            }
        } else {
            try {
                this.noteFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Shows the current time when the screen opens, not the file's modification time, as month
        // abbreviation, comma, day, then 12-hour time with an AM/PM marker.
        tv_date.setText(new SimpleDateFormat("MMM,d hh:mm:a").format(Calendar.getInstance().getTime()));
        this.noteEditText.setTypeface(AppLockUtils.typeface);
    }

    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Replaces the leaving transition with R.anim.exit whenever this screen pauses.
     */
    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();

    }

    /**
     * Re-registers the listener that onStop removed, but only when onCreate created the sensor
     * manager.
     */
    protected void onResume() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Unregisters the sensor first, so face-down actions cannot fire while the screen is stopped.
     */
    protected void onStop() {
        try {
            if (this.sensorManager != null) {
                this.sensorManager.unregisterListener(this.sensorListener);
            }
        } catch (Exception e) {
        }
        if (this.telephonyManager != null) {
            // Runs on the Timer's thread 1 s later, so the foreground check sees whatever replaced
            // this screen. The task cancels its timer when done, so the thread ends with it.
            Timer timer = new Timer();
            timer.schedule(new LockCheckTask(timer), 1000);
        }
        super.onStop();
    }

    /**
     * Looks only at values[2], the z-axis acceleration.
     */
    class FaceDownSensorListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                float sensorValue = event.values[2];
                // z-axis close to -g: the device is lying face down
                if ((sensorValue <= 9.0f || sensorValue >= 10.0f) && sensorValue > -10.0f && sensorValue < -9.0f && !ViewNoteActivity.this.sensorTriggered) {
                    ViewNoteActivity.this.sensorTriggered = true;
                    // The three ifs are separate tests of one value, so at most one action runs
                    // per trigger.
                    if (ViewNoteActivity.this.selectedAction == 1) {
                        AppLockUtils.launchApp(ViewNoteActivity.this.getApplicationContext(), ViewNoteActivity.this.getPackageManager(), ViewNoteActivity.this.prefs.getString("Package_Name", null));
                    }
                    if (ViewNoteActivity.this.selectedAction == 2) {
                        ViewNoteActivity.this.url = ViewNoteActivity.this.prefs.getString("URL_Name", null);
                        ViewNoteActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ViewNoteActivity.this.url)));
                    }
                    if (ViewNoteActivity.this.selectedAction == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ViewNoteActivity.this.startActivity(startMain);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps its own Timer so run can cancel it in finally, whatever the checks below do or throw.
     */
    class LockCheckTask extends TimerTask {
        Timer timer;

        LockCheckTask(Timer timer) {
            this.timer = timer;
        }

        public void run() {
            try {
                // An active call, or any package other than this app in the foreground, closes the
                // main screen, any open import screen and this note.
                if (AppLockUtils.isInCall(ViewNoteActivity.this.telephonyManager)
                        || !AppLockUtils.getForegroundPackage(ViewNoteActivity.this.getApplicationContext()).equals(ViewNoteActivity.this.getPackageName())) {
                    MainActivity.instance.finish();
                    if (ImportActivity.currentActivity != null) ImportActivity.currentActivity.finish();
                    ViewNoteActivity.this.finish();
                }
                // Checked independently of the first test: with the display off,
                // CalculatorActivity is started before the same three screens are closed, even if
                // the first branch already closed them.
                if (!AppLockUtils.isScreenOn(ViewNoteActivity.this.powerManager)) {
                    ViewNoteActivity.this.startActivity(new Intent(ViewNoteActivity.this.getApplicationContext(), CalculatorActivity.class));
                    MainActivity.instance.finish();
                    if (ImportActivity.currentActivity != null) ImportActivity.currentActivity.finish();
                    ViewNoteActivity.this.finish();
                }
            } catch (Exception e) {
            } finally {
                this.timer.cancel();
            }
        }
    }
}
