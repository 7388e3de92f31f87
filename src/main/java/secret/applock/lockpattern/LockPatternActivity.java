/*
 * Drives a LockPatternView in one of three modes chosen by the intent action, all handled in
 * onPatternDetected. Create mode keeps the first drawing in firstPattern and saves only a matching
 * second one to PREF_PATTERN in the default preferences. Compare and lock modes test each drawing
 * against that stored string. In lock mode a match runs unlock, which edits preferences or static
 * fields of the lock services, and back sends the user home; in the other modes Cancel returns
 * RESULT_CANCELED.
 */
package secret.applock.lockpattern;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.MyAppLockService;
import calculator.applock.WindowChangeDetectingService;
import hider.calculator.photovault.R;

/**
 * The pattern screen. ACTION_CREATE_PATTERN asks for a pattern twice and saves it;
 * ACTION_COMPARE_PATTERN returns RESULT_OK when the saved one is drawn; LOCK_ACTION is the lock
 * screen for "packName" (or Wi-Fi / Bluetooth with "wifiLock" / "btLock") and unlocks it as the PIN
 * screen does. "isStealthMode" hides the drawn path; EXTRA_RESET_INTENT is sent by "Forgot?".
 */
public class LockPatternActivity extends Activity implements LockPatternView.OnPatternListener {
    public static final String ACTION_CREATE_PATTERN = "secret.applock.lockpattern.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "secret.applock.lockpattern.COMPARE_PATTERN";
    public static final String LOCK_ACTION = "secret.applock.lockpattern.LOCK";
    public static final String EXTRA_RESET_INTENT = "secret.applock.lockpattern.RESET_INTENT";
    /**
     * The saved pattern: its dot numbers in order, e.g. "0125".
     */
    public static final String PREF_PATTERN = "lockPattern";

    SharedPreferences prefs;
    LockPatternView patternView;
    TextView messageText;
    String action;
    String firstPattern;
    /**
     * wifiLock, btLock and fromAccess come from the launching intent and decide what unlock
     * releases; fromAccess picks WindowChangeDetectingService over MyAppLockService.
     */
    boolean wifiLock, btLock, fromAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        action = getIntent().getAction();
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);

        patternView = (LockPatternView) findViewById(R.id.lp_pattern);
        patternView.setInStealthMode(getIntent().getBooleanExtra("isStealthMode", false));
        patternView.setOnPatternListener(this);
        messageText = (TextView) findViewById(R.id.lp_message);
        TextView titleText = (TextView) findViewById(R.id.lp_title);
        ImageView iconView = (ImageView) findViewById(R.id.lp_icon);

        if (LOCK_ACTION.equals(action)) {
            // Cancel is hidden on the lock screen, so the only ways out without the pattern are
            // back and Forgot.
            findViewById(R.id.lp_cancel).setVisibility(View.GONE);
            messageText.setText("Draw pattern to unlock");
            if (wifiLock) {
                titleText.setText("Wifi");
                iconView.setImageResource(R.drawable.wifi);
            } else if (btLock) {
                titleText.setText("Bluetooth");
                iconView.setImageResource(R.drawable.bluetooth);
            } else {
                // If the package cannot be looked up, the exception is swallowed and the layout's
                // default title and icon stay.
                try {
                    PackageManager pm = getPackageManager();
                    ApplicationInfo info = pm.getApplicationInfo(getIntent().getStringExtra("packName"), 0);
                    titleText.setText(info.loadLabel(pm));
                    iconView.setImageDrawable(info.loadIcon(pm));
                } catch (Exception e) {
                }
            }
        } else {
            iconView.setVisibility(View.GONE);
            // Any action other than LOCK_ACTION and ACTION_CREATE_PATTERN, including none, is
            // labelled as a confirm screen and is checked in onPatternDetected like
            // ACTION_COMPARE_PATTERN.
            titleText.setText(ACTION_CREATE_PATTERN.equals(action) ? "Create pattern" : "Confirm pattern");
            messageText.setText(ACTION_CREATE_PATTERN.equals(action) ? "Draw an unlock pattern" : "Draw your current pattern");
        }

        final PendingIntent resetIntent = getIntent().getParcelableExtra(EXTRA_RESET_INTENT);
        View forgot = findViewById(R.id.lp_forgot);
        // Forgot is visible only when a reset PendingIntent was passed, so its listener is reached
        // only with a non-null one.
        forgot.setVisibility(resetIntent != null ? View.VISIBLE : View.GONE);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A cancelled PendingIntent is ignored, and the user stays on this screen.
                    resetIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
            }
        });
        findViewById(R.id.lp_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onPatternDetected(String pattern) {
        // The grid is cleared before any check, so every outcome starts the next drawing empty.
        patternView.clearPattern();
        if (ACTION_CREATE_PATTERN.equals(action)) {
            if (firstPattern == null) {
                // Only the first drawing is length-checked. Example: "012" (3 dots) is refused,
                // while "0125" is kept and must then be drawn again.
                if (pattern.length() < 4) {
                    messageText.setText("Connect at least 4 dots, try again");
                    return;
                }
                firstPattern = pattern;
                messageText.setText("Draw the pattern again to confirm");
            } else if (pattern.equals(firstPattern)) {
                prefs.edit().putString(PREF_PATTERN, pattern).apply();
                setResult(RESULT_OK);
                finish();
            } else {
                // A mismatch discards the first drawing, so the user starts over and must draw
                // twice again.
                firstPattern = null;
                messageText.setText("Patterns did not match, draw a new pattern");
            }
            return;
        }
        // With no saved pattern the stored value is null, which no drawing equals, so compare and
        // lock never succeed until a pattern is created.
        if (!pattern.equals(prefs.getString(PREF_PATTERN, null))) {
            messageText.setText("Wrong pattern, try again");
            return;
        }
        // Lock mode sets no result, because unlocking works through shared preferences and service
        // fields rather than through the caller.
        if (LOCK_ACTION.equals(action))
            unlock();
        else
            setResult(RESULT_OK);
        finish();
    }

    /**
     * What AppLockActivity.checkPin does on a right PIN: the radio is switched back on, or the app
     * is taken out of the locking service's lockedApps.
     */
    private void unlock() {
        // The radio call sits in a try so that a failing enable shows a toast; by then the
        // preference flag has already been cleared.
        try {
            if (wifiLock) {
                prefs.edit().putBoolean("wifiDisabled", false).apply();
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            } else if (btLock) {
                prefs.edit().putBoolean("btDisabled", false).apply();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
        }
        // For an app lock, the service's lockedPackage is removed from its lockedApps collection;
        // nothing happens when that collection is null.
        if (!wifiLock && !btLock) {
            if (fromAccess) {
                if (WindowChangeDetectingService.lockedApps != null)
                    WindowChangeDetectingService.lockedApps.remove(WindowChangeDetectingService.lockedPackage);
            } else if (MyAppLockService.lockedApps != null) {
                MyAppLockService.lockedApps.remove(MyAppLockService.lockedPackage);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // As on the PIN screen, the lock screen goes home so the locked app is not revealed.
        if (LOCK_ACTION.equals(action)) {
            // FLAG_ACTIVITY_NEW_TASK starts the home screen as its own task; super.onBackPressed
            // then finishes this screen.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        }
        super.onBackPressed();
    }
}
