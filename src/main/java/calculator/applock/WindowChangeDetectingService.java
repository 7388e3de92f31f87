package calculator.applock;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

/**
 * Locks apps as MyAppLockService does, but learns the app in front from window-change events.
 * Its lock screens carry "fromAccess", so they clear lockedPackage from this service's lockedApps.
 */
public class WindowChangeDetectingService extends AccessibilityService {
    /**
     * The packages locked right now. Null while the service is not connected.
     */
    public static ArrayList<String> lockedApps;
    public static String lockedPackage;

    SharedPreferences prefs;
    AppLockStore lockStore;
    private String lastPackage;

    private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STOP_SERVICE_ACTION hands locking to this service (the list and settings screens
            // send it when accessibility is on), so the stored choices are read again. Screen off
            // locks everything again too.
            lastPackage = null;
            lockedApps.clear();
            lockedApps.addAll(lockStore.getLockedPackages());
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lockStore = new AppLockStore(this);
        lockedApps = lockStore.getLockedPackages();
        IntentFilter filter = new IntentFilter(AppLockUtils.STOP_SERVICE_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(lockReceiver, filter);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null
                || event.getClassName() == null || lockedApps == null || !prefs.getBoolean("startApplock", false))
            return;
        String current = event.getPackageName().toString();
        // Only an activity counts as an app coming to the front; dialogs, keyboards and the
        // status bar also change windows.
        try {
            getPackageManager().getActivityInfo(new ComponentName(current, event.getClassName().toString()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (current.equals(lastPackage))
            return;
        if (lastPackage != null && prefs.getBoolean("immediately", true) && !lockedApps.contains(lastPackage)
                && lockStore.getLockedPackages().contains(lastPackage))
            lockedApps.add(lastPackage);
        lastPackage = current;
        if (lockedApps.contains(current)) {
            lockedPackage = current;
            startActivity(MyAppLockService.lockScreenIntent(this, prefs, current, true));
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (lockedApps != null)
            unregisterReceiver(lockReceiver);
        lockedApps = null;
        super.onDestroy();
    }
}
