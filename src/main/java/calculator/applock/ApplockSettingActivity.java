/*
 * Builds the app-lock settings screen: each option is read from default SharedPreferences in
 * onCreate and written back through one shared editor whenever a switch, row or dialog changes it.
 * Lock-type changes run as child activities, and their results come back through onActivityResult,
 * which flips "isPattern" and swaps the pattern and passcode rows. Freezing the lock schedules an
 * AlarmManager broadcast and broadcasts service start or stop actions. The accessibility state is
 * re-read in each onStart. When face-down is on, an accelerometer listener runs a chosen action,
 * and onStop schedules a check that closes the settings screens once the user leaves.
 */
package calculator.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import hider.calculator.photovault.AlarmReciever;
import hider.calculator.photovault.AppIntruderActivity;
import hider.calculator.photovault.CalculatorActivity;
import hider.calculator.photovault.CoverActivity;
import hider.calculator.photovault.DialogUtils;
import hider.calculator.photovault.MainActivity;
import hider.calculator.photovault.R;
import hider.calculator.photovault.SettingActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import secret.applock.lockpattern.LockPatternActivity;

public class ApplockSettingActivity extends Activity implements View.OnClickListener {
    /**
     * Static reference set in onCreate. It serves as the host for the lock-type dialog and a
     * toast, and as the context for the foreground check in onStop's timer.
     */
    public static ApplockSettingActivity instance;
    Sensor accelerometer;
    /**
     * Set just before the user is sent to the system accessibility settings. It keeps onStop's
     * timer from closing screens while the user is away, and onStart clears it.
     */
    boolean awaitingAccessibility;
    SharedPreferences prefs;
    TextView freezeTimeText, immediatelyText, accessibilityText, newFakeCoverBadge, newIntruderBadge, lockTypeText;
    SwitchCompat soundSwitch, vibSwitch, stealthSwitch, uninstallSwitch, instaLockSwitch;
    /**
     * Cached result of AppLockUtils.isAccessibilityEnabled, refreshed in onCreate and in every
     * onStart. It decides whether unfreezing starts the service and whether closing sends a stop
     * broadcast.
     */
    boolean accessibilityEnabled;
    PowerManager powerManager;
    View patternLayout, passcodeLayout, nightModeView;
    /**
     * Single editor from prefs, shared by every listener here. Each write is followed by apply, so
     * changes are saved asynchronously.
     */
    SharedPreferences.Editor editor;
    /**
     * These codes tell child results apart in onActivityResult, so they must differ from each
     * other, from 121 and from changePatternRequestCode.
     */
    private final int passcodeRequestCode = 987, patternRequestCode = 654;
    TelephonyManager telephonyManager;
    String enteredUrl;
    /**
     * Picks the face-down action: 0 goes to the home screen, 1 launches the app stored under
     * "Package_Name", and 2 opens "URL_Name". It is loaded from prefs only when face-down is on.
     */
    public int selectedPos;
    /**
     * Latches after the first face-down reading. Nothing in this class clears it, so the action
     * runs at most once per activity instance.
     */
    boolean faceDownTriggered;
    SensorManager sensorManager;
    private SensorEventListener sensorListener = new FaceDownSensorListener();
    /**
     * Code for the verify-current-pattern step; a successful result chains into startPatternSetup.
     */
    private int changePatternRequestCode = 998;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showFreezeDialog() {
        final CharSequence[] items = {"Enable App Lock", "Disable for 1 hour", "Disable for 3 hour", "Disable for 6 hour", "Disable for 9 hour", "Disable for 12 hour"};
        // The 0 at index 0 is never read, since that index takes the enable branch.
        final long[] durations = new long[]{0, 3600000, 10800000, 21600000, 32400000, 43200000};

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(ApplockSettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(ApplockSettingActivity.this);
        }
        builder.setTitle("Set Time");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                Intent intent;
                if (which == 0) {
                    // Builds the same PendingIntent as freezeUntil (request code 1, same receiver,
                    // FLAG_UPDATE_CURRENT) so it matches the pending freeze alarm. Both the
                    // PendingIntent and the alarm are cancelled, so the lock is not re-enabled a
                    // second time later.
                    PendingIntent p = PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent(getApplicationContext(), AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    p.cancel();
                    ((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE)).cancel(p);
                    freezeTimeText.setText("App Lock Enabled");
                    editor.putBoolean("startApplock", true);
                    editor.putBoolean("isFrozen", false);
                    editor.apply();
                    // When the accessibility service is enabled, the method returns here: the
                    // preferences are saved, but no service is started and no broadcast goes out.
                    if (accessibilityEnabled) {
                        return;
                    }
                    startService(new Intent(getApplicationContext(), MyAppLockService.class));
                    intent = new Intent(AppLockUtils.START_SERVICE_ACTION);
                } else {
                    // Example: choosing "Disable for 1 hour" at 14:00 schedules the alarm for
                    // 15:00 and shows "Disabled until 03:00 PM" in an English locale.
                    freezeUntil(System.currentTimeMillis() + durations[which]);
                    editor.putBoolean("startApplock", false);
                    editor.putBoolean("isFrozen", true);
                    editor.apply();
                    intent = new Intent(AppLockUtils.STOP_SERVICE_ACTION);
                }
                // Reached with START_SERVICE_ACTION after enabling or with STOP_SERVICE_ACTION
                // after freezing.
                sendBroadcast(intent);
            }
        });
        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showRelockDialog() {
        final CharSequence[] items = {"Immediately", "After screen turns off"};
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(ApplockSettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(ApplockSettingActivity.this);
        }
        builder.setTitle("Re-Lock App");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                switch (which) {
                    case 0:
                        editor.putBoolean("immediately", true);
                        immediatelyText.setText("Immediately");
                        break;
                    case 1:
                        editor.putBoolean("immediately", false);
                        immediatelyText.setText("After screen turns off");
                        break;
                }
                // Applied once after the switch. The list has two items, so no other index reaches
                // here.
                editor.apply();
            }
        });
        builder.create().show();
    }

    /**
     * Shown only when accessibility is already enabled. Confirming sends the user to the system
     * accessibility settings to turn it off; cancelling just dismisses.
     */
    private void showAccessibilityDialog() {
        final Dialog exitDialog = new Dialog(ApplockSettingActivity.this, R.style.CustomDialogTheme);
        View accessView = getLayoutInflater().inflate(R.layout.exit_dialog, null);
        exitDialog.setContentView(accessView);
        TextView tv_exit = (TextView) accessView.findViewById(R.id.tv_dialogText);
        tv_exit.setTypeface(AppLockUtils.typeface);
        tv_exit.setTextSize(AppLockUtils.getTextSize(10.0f, getApplicationContext()));
        tv_exit.setText("Disable accessibily service for app lock?");
        View rl_exit = accessView.findViewById(R.id.rlExit);
        rl_exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Marks the trip to Settings so onStop's timer does not close this screen while
                // the system page is in front.
                awaitingAccessibility = true;
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                Toast.makeText(getApplicationContext(), "Turn on for Calculator", Toast.LENGTH_LONG).show();
                exitDialog.dismiss();
            }
        });
        View rl_cancel = accessView.findViewById(R.id.rlCancel);
        rl_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                exitDialog.dismiss();
            }
        });
        exitDialog.show();
    }

    /**
     * Public so code outside this class can start passcode setup. The result arrives under
     * passcodeRequestCode.
     */
    public void startPasscodeSetup() {
        startActivityForResult(new Intent(getApplicationContext(), SetAppPwdActivity.class), passcodeRequestCode);
    }

    /**
     * Schedules a wake-up broadcast to AlarmReciever at targetTime (epoch millis) and records the
     * display time; callers set "isFrozen" themselves. Request code 1 with FLAG_UPDATE_CURRENT
     * means a new freeze replaces any earlier pending one instead of adding a second.
     */
    public void freezeUntil(long targetTime) {
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent(getApplicationContext(), AlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mgr.set(AlarmManager.RTC_WAKEUP, targetTime, pi);
        // "hh:mm aa" is 12-hour time with an AM/PM marker and no date, so a 12-hour freeze shows
        // only the clock time.
        String frozenTime = new SimpleDateFormat("hh:mm aa").format(new Date(targetTime));
        freezeTimeText.setText("Disabled until " + frozenTime);
        editor.putString("frozenTime", frozenTime);
        editor.apply();
    }

    public void startPatternSetup() {
        // Opens the pattern creator. A successful result under patternRequestCode makes pattern
        // the active lock type.
        startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class), patternRequestCode);
    }

    /**
     * Reads the flag that onActivityResult writes; it is false (passcode) when never set.
     */
    public boolean isPatternLock() {
        return prefs.getBoolean("isPattern", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 121 is the change-password request from onClick. When this request
        // succeeds, no branch below matches and nothing happens.
        if (requestCode == 121 && resultCode != RESULT_OK) {
            Toast.makeText(ApplockSettingActivity.instance, "Password did not changed ", Toast.LENGTH_LONG).show();
        } else if (requestCode == passcodeRequestCode) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Passcode has been set", Toast.LENGTH_LONG).show();
                editor.putBoolean("isPattern", false);
                editor.apply();
                lockTypeText.setText("Passcode");
                patternLayout.setVisibility(View.GONE);
                passcodeLayout.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == patternRequestCode) {
            Toast toast;
            if (resultCode == RESULT_OK) {
                editor.putBoolean("isPattern", true);
                editor.apply();
                lockTypeText.setText("Pattern");
                patternLayout.setVisibility(View.VISIBLE);
                passcodeLayout.setVisibility(View.GONE);
                toast = Toast.makeText(getApplicationContext(), "Pattern has been set", Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG);
            }
            toast.show();
        } else if (requestCode == changePatternRequestCode && resultCode == RESULT_OK) {
            startPatternSetup();
        }
        // Called after every request code, including ones not matched above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // If accessibility is already enabled, a dialog offers to turn it off. Otherwise the
            // user goes straight to settings, and the trip is flagged so the screen survives
            // onStop.
            case R.id.rlAccess:
                if (accessibilityEnabled) {
                    showAccessibilityDialog();
                    return;
                }
                awaitingAccessibility = true;
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                Toast.makeText(getApplicationContext(), "Tap on Calculaltor", Toast.LENGTH_LONG).show();
                return;
            case R.id.rlLockNew:
                // Row taps only flip the switch. The switch's own listener persists the change, so
                // both paths write the same key.
                instaLockSwitch.setChecked(!instaLockSwitch.isChecked());
                return;
            case R.id.rlUninstallProtection:
                uninstallSwitch.setChecked(!uninstallSwitch.isChecked());
                return;
            case R.id.rl_LockType:
                // Passes the static instance as the dialog's host activity.
                DialogUtils.showLockTypeDialog(ApplockSettingActivity.instance);
                return;
            case R.id.rl_changePassword:
                Intent intent = new Intent(getApplicationContext(), SetAppPwdActivity.class);
                // Marks SetAppPwdActivity as a reset. A failed or cancelled result returns under
                // 121 and shows a toast.
                intent.putExtra("isFromReset", true);
                startActivityForResult(intent, 121);
                return;
            case R.id.rl_changePattern:
                // Starts by comparing the current pattern, not by creating one. Only RESULT_OK
                // under changePatternRequestCode goes on to startPatternSetup.
                Intent patternIntent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
                patternIntent.putExtra("isStealthMode", false);
                patternIntent.putExtra("fromReset", true);
                startActivityForResult(patternIntent, changePatternRequestCode);
                return;
            case R.id.rl_fakecover:
                startActivity(new Intent(getApplicationContext(), CoverActivity.class));
                // The "new" badge is cleared on the first visit and the false flag is stored.
                // Because onCreate defaults the flag to true, storing false keeps the badge hidden
                // from then on.
                if (newFakeCoverBadge.getVisibility() == View.VISIBLE) {
                    newFakeCoverBadge.setVisibility(View.GONE);
                    editor.putBoolean("tvNewFakeCover", false);
                    editor.apply();
                    return;
                }
                break;
            case R.id.rl_intruder:
                startActivity(new Intent(getApplicationContext(), AppIntruderActivity.class));
                // Same first-visit badge handling as the fake cover row, using the "tvNewIntruder"
                // key.
                if (newIntruderBadge.getVisibility() == View.VISIBLE) {
                    newIntruderBadge.setVisibility(View.GONE);
                    editor.putBoolean("tvNewIntruder", false);
                    editor.apply();
                    return;
                }
                break;
            case R.id.rl_lock_themes:
                startActivity(new Intent(getApplicationContext(), BackGroundsActivity.class));
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_setting);
        nightModeView = findViewById(R.id.viewNightMode);
        AppLockUtils.applyNightMode(nightModeView);
        // prefs must be read before editor is created and before any view is filled from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set early so onClick and the lock-type dialog can reach this activity.
        instance = this;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        editor = prefs.edit();
        lockTypeText = (TextView) findViewById(R.id.textView6);
        lockTypeText.setTypeface(AppLockUtils.typeface);
        boolean isPattern = prefs.getBoolean("isPattern", false);
        lockTypeText.setText(isPattern ? "Pattern" : "Passcode");
        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        View rlLockType = findViewById(R.id.rl_LockType);
        patternLayout = findViewById(R.id.llPattern);
        passcodeLayout = findViewById(R.id.llPasscode);
        // Exactly one of the pattern and passcode rows is visible, chosen by the same flag as the
        // label.
        patternLayout.setVisibility(isPattern ? View.VISIBLE : View.GONE);
        passcodeLayout.setVisibility(isPattern ? View.GONE : View.VISIBLE);
        View changePattern = findViewById(R.id.rl_changePattern);
        View lockTheme = findViewById(R.id.rl_lock_themes);
        changePattern.setOnClickListener(this);
        rlLockType.setOnClickListener(this);
        lockTheme.setOnClickListener(this);
        accessibilityEnabled = AppLockUtils.isAccessibilityEnabled(getApplicationContext());
        View rlIntruder = findViewById(R.id.rl_intruder);
        View rlFakeCover = findViewById(R.id.rl_fakecover);
        View rlAccess = findViewById(R.id.rlAccess);
        View rlLockNew = findViewById(R.id.rlLockNew);
        rlIntruder.setOnClickListener(this);
        rlFakeCover.setOnClickListener(this);
        rlAccess.setOnClickListener(this);
        rlLockNew.setOnClickListener(this);
        freezeTimeText = (TextView) findViewById(R.id.tvFreezeTime);
        immediatelyText = (TextView) findViewById(R.id.tvImmediately);
        accessibilityText = (TextView) findViewById(R.id.tvAccessibility);
        accessibilityText.setText(accessibilityEnabled ? "Enabled" : "Turn on Accessibility Service");
        newFakeCoverBadge = (TextView) findViewById(R.id.tvNewFakeCover);
        newIntruderBadge = (TextView) findViewById(R.id.tvNewIntruder);
        // Both badges default to visible until their screens are first opened.
        newFakeCoverBadge.setVisibility(prefs.getBoolean("tvNewFakeCover", true) ? View.VISIBLE : View.GONE);
        newIntruderBadge.setVisibility(prefs.getBoolean("tvNewIntruder", true) ? View.VISIBLE : View.GONE);
        // When the lock is not frozen, the layout's own text for this row stays.
        if (prefs.getBoolean("isFrozen", false)) {
            freezeTimeText.setText("Disabled until " + prefs.getString("frozenTime", ""));
        }
        immediatelyText.setText(prefs.getBoolean("immediately", true) ? "Immediately" : "After screen turns off");
        immediatelyText.setTypeface(AppLockUtils.typeface);
        freezeTimeText.setTypeface(AppLockUtils.typeface);
        soundSwitch = (SwitchCompat) findViewById(R.id.sound_btn);
        vibSwitch = (SwitchCompat) findViewById(R.id.vib_btn);
        stealthSwitch = (SwitchCompat) findViewById(R.id.stealth_btn);
        stealthSwitch.setChecked(prefs.getBoolean("stealthMode", false));
        soundSwitch.setChecked(prefs.getBoolean("sound_flag_app", true));
        vibSwitch.setChecked(prefs.getBoolean("vib_flag_app", false));
        // Listeners are attached after setChecked, so loading the saved values does not write them
        // back.
        soundSwitch.setOnCheckedChangeListener(new SoundCheckedListener());
        vibSwitch.setOnCheckedChangeListener(new VibCheckedListener());
        stealthSwitch.setOnCheckedChangeListener(new StealthCheckedListener());
        findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
        findViewById(R.id.rl_stealth).setOnClickListener(new StealthToggleListener());
        findViewById(R.id.rlSound).setOnClickListener(new SoundToggleListener());
        findViewById(R.id.rlVib).setOnClickListener(new VibToggleListener());
        ((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView14)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView5)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView6)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView20)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView66)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView31)).setTypeface(AppLockUtils.typeface);
        uninstallSwitch = (SwitchCompat) findViewById(R.id.uninstall_btn);
        uninstallSwitch.setChecked(prefs.getBoolean("uninstallProtection", false));
        instaLockSwitch = (SwitchCompat) findViewById(R.id.lock_new_btn);
        instaLockSwitch.setChecked(prefs.getBoolean("instaLock", false));
        instaLockSwitch.setOnCheckedChangeListener(new InstaLockListener());
        // Passes the application context and this activity's editor to the static listener class.
        uninstallSwitch.setOnCheckedChangeListener(new UninstallSwitchListener(getApplicationContext(), editor));
        findViewById(R.id.rlFreeze).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ApplockSettingActivity.this.showFreezeDialog();
            }
        });
        findViewById(R.id.rlRelock).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ApplockSettingActivity.this.showRelockDialog();
            }
        });
        // Routed through onClick, which flips uninstallSwitch and so triggers
        // UninstallSwitchListener.
        findViewById(R.id.rlUninstallProtection).setOnClickListener(this);
        // The face-down listener is registered only when "faceDown" is on; otherwise sensorManager
        // stays null, which onResume and onStop check. Any failure is swallowed, such as get(0)
        // throwing on a device with no accelerometer, and face-down detection then does not run.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // When the accessibility service is active, STOP_SERVICE_ACTION is broadcast as this
        // screen is destroyed.
        if (accessibilityEnabled) {
            sendBroadcast(new Intent(AppLockUtils.STOP_SERVICE_ACTION));
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Uses R.anim.exit as the leaving animation, with no entering animation.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            // Re-registers after onStop unregistered the listener. A null sensorManager means
            // face-down is off.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Re-read on every start, since the user may have changed it in system settings. The value
        // is also saved as "isAccess".
        accessibilityEnabled = AppLockUtils.isAccessibilityEnabled(getApplicationContext());
        accessibilityText.setText(accessibilityEnabled ? "Enabled" : "Turn on Accessibility Service");
        editor.putBoolean("isAccess", accessibilityEnabled);
        editor.apply();
        // Runs only after a trip to accessibility settings: if the user turned the service on,
        // STOP_SERVICE_ACTION is broadcast. The flag is cleared either way, so the next onStop
        // timer works as normal.
        if (awaitingAccessibility) {
            awaitingAccessibility = false;
            if (accessibilityEnabled) {
                sendBroadcast(new Intent(AppLockUtils.STOP_SERVICE_ACTION));
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                // Stops face-down detection while the screen is not visible.
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }
        if (telephonyManager != null) {
            // Close the settings screens once the app is left, a call comes in or the screen goes off
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        // Runs 500 ms later on the Timer's own thread. It finishes the main,
                        // settings and app-list screens plus this one when a call is active or
                        // another package is in the foreground, unless awaitingAccessibility is
                        // set. An exception from this check is printed and skipped, so the
                        // screen-off check below still runs.
                        if ((AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(instance).equals(ApplockSettingActivity.this.getPackageName())) && !awaitingAccessibility) {
                            if (MainActivity.instance != null) {
                                MainActivity.instance.finish();
                            }
                            if (SettingActivity.instance != null) {
                                SettingActivity.instance.finish();
                            }
                            if (ListApplicationActivity.instance != null) {
                                ListApplicationActivity.instance.finish();
                            }
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Independent of the test above: with the screen off, CalculatorActivity is
                    // started and the same screens are finished, so waking the device shows the
                    // calculator.
                    if (!AppLockUtils.isScreenOn(powerManager)) {
                        startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                        if (MainActivity.instance != null) {
                            MainActivity.instance.finish();
                        }
                        if (SettingActivity.instance != null) {
                            SettingActivity.instance.finish();
                        }
                        if (ListApplicationActivity.instance != null) {
                            ListApplicationActivity.instance.finish();
                        }
                        finish();
                    }
                }
            }, 500);
        }
        super.onStop();
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same behavior as the system back key.
            onBackPressed();
        }
    }

    /**
     * Receives accelerometer samples only while registered, which happens when face-down is on and
     * the screen is started.
     */
    class FaceDownSensorListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // Gravity on the z axis near -9.8 means the device lies face down
                float z = event.values[2];
                // Passes only when z lies strictly between -10 and -9 m/s²; for such z the first
                // clause is always true. Example: z = -9.6 fires, while z = -8.5 or z = +9.8 (face
                // up) does not.
                if (((z <= 9.0f || z >= 10.0f) && z > -10.0f && z < -9.0f) && !faceDownTriggered) {
                    faceDownTriggered = true;
                    // selectedPos holds one value, so at most one branch runs. A value outside 0
                    // to 2 sets the latch without any action, and any exception while starting the
                    // action is swallowed by the catch.
                    if (selectedPos == 1) {
                        AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    }
                    if (selectedPos == 2) {
                        enteredUrl = prefs.getString("URL_Name", null);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(enteredUrl)));
                    }
                    if (selectedPos == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        // FLAG_ACTIVITY_NEW_TASK lets the home intent open the launcher as its own
                        // task.
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    class InstaLockListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
            // Each checked-change listener saves its switch's state under its own key as soon as
            // it changes, whether from a tap on the switch or on its row.
            editor.putBoolean("instaLock", isChecked);
            editor.apply();
        }
    }

    class SoundCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
            editor.putBoolean("sound_flag_app", isChecked);
            editor.apply();
        }
    }

    class StealthCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
            editor.putBoolean("stealthMode", isChecked);
            editor.apply();
        }
    }

    class StealthToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only flips the switch; StealthCheckedListener then saves "stealthMode".
            stealthSwitch.setChecked(!stealthSwitch.isChecked());
        }
    }

    class SoundToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            soundSwitch.setChecked(!soundSwitch.isChecked());
        }
    }

    class VibCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
            editor.putBoolean("vib_flag_app", isChecked);
            editor.apply();
        }
    }

    class VibToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            vibSwitch.setChecked(!vibSwitch.isChecked());
        }
    }

    /**
     * The uninstall-protection switch, also used by UninstallProtectionActivity: it stores
     * "uninstallProtection" and locks or unlocks the package installer.
     */
    public static class UninstallSwitchListener implements CompoundButton.OnCheckedChangeListener {
        private final Context context;
        private final SharedPreferences.Editor editor;

        /**
         * Keeps only the context and editor it is given, so any screen can reuse it with its own
         * editor.
         */
        public UninstallSwitchListener(Context context, SharedPreferences.Editor editor) {
            this.context = context;
            this.editor = editor;
        }

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
            String packageName;
            editor.putBoolean("uninstallProtection", isChecked);
            editor.apply();
            AppLockStore appLockStore = new AppLockStore(context);
            // The installer package name depends on API level: Android 6.0 (M) and later use the
            // Google installer name, and earlier versions use the AOSP name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                packageName = "com.google.android.packageinstaller";
            } else {
                packageName = "com.android.packageinstaller";
            }
            // Stores 1 for locked or 0 for unlocked in AppLockStore. This runs before the
            // in-memory update, so the stored state changes even when neither service list exists.
            appLockStore.setLockState(packageName, isChecked ? 1 : 0);
            if (isChecked) {
                ArrayList<String> lockedApps;
                // Updates the in-memory locked list of whichever service list is present, checking
                // MyAppLockService first. If both lists are null, the method returns with only the
                // stored state changed. add does not check whether the name is already listed, and
                // remove drops only its first occurrence.
                if (MyAppLockService.lockedApps != null) {
                    lockedApps = MyAppLockService.lockedApps;
                } else if (WindowChangeDetectingService.lockedApps == null) {
                    return;
                } else {
                    lockedApps = WindowChangeDetectingService.lockedApps;
                }
                lockedApps.add(packageName);
            } else if (MyAppLockService.lockedApps != null) {
                MyAppLockService.lockedApps.remove(packageName);
            } else if (WindowChangeDetectingService.lockedApps == null) {
                return;
            } else {
                WindowChangeDetectingService.lockedApps.remove(packageName);
            }
        }
    }
}
