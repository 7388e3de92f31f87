package calculator.applock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import hider.calculator.photovault.CalculatorActivity;
import hider.calculator.photovault.R;
import hider.calculator.photovault.ResetActivity;

import java.util.ArrayList;

import secret.applock.lockpattern.LockPatternActivity;

/**
 * Watches the app in front while "startApplock" is on. A package in lockedApps becomes
 * lockedPackage and gets the lock screen; the lock screen removes it from lockedApps on a right
 * code. It is locked again when it leaves the front ("immediately") or when the screen turns off.
 */
public class MyAppLockService extends Service {
    /**
     * The packages locked right now. Null while the service is not running.
     */
    public static ArrayList<String> lockedApps;
    public static String lockedPackage;

    /**
     * HelperService posts its notification under the same id and removes it.
     */
    static final int NOTIFICATION_ID = 0x00abcd32;
    private static final long WATCH_INTERVAL = 300;

    SharedPreferences prefs;
    AppLockStore lockStore;
    Handler handler = new Handler();
    private String lastPackage;
    private boolean watching;

    private final Runnable watchTask = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            handler.postDelayed(this, WATCH_INTERVAL);
        }
    };

    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AppLockUtils.START_SERVICE_ACTION.equals(action)) {
                reloadLockedApps();
                startWatching();
            } else if (AppLockUtils.STOP_SERVICE_ACTION.equals(action)) {
                stopSelf();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                reloadLockedApps();
            }
        }
    };

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) || !prefs.getBoolean("instaLock", false))
                return;
            String pkg = intent.getData().getSchemeSpecificPart();
            lockStore.setLockState(pkg, 1);
            if (!lockedApps.contains(pkg))
                lockedApps.add(pkg);
        }
    };

    /**
     * The lock screen for pkg: the pattern screen when "isPattern" is on, otherwise the PIN screen.
     */
    static Intent lockScreenIntent(Context context, SharedPreferences prefs, String pkg, boolean fromAccess) {
        Intent intent;
        if (prefs.getBoolean("isPattern", false)) {
            Intent reset = new Intent(context, ResetActivity.class);
            reset.putExtra("isFromReset", true);
            intent = new Intent(LockPatternActivity.LOCK_ACTION, null, context, LockPatternActivity.class);
            intent.putExtra("packName", pkg);
            intent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
            intent.putExtra(LockPatternActivity.EXTRA_RESET_INTENT,
                    PendingIntent.getActivity(context, 12345, reset, PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            intent = new Intent(context, AppLockActivity.class);
        }
        intent.putExtra("fromAccess", fromAccess);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lockStore = new AppLockStore(this);
        lockedApps = lockStore.getLockedPackages();

        IntentFilter filter = new IntentFilter(AppLockUtils.START_SERVICE_ACTION);
        filter.addAction(AppLockUtils.STOP_SERVICE_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(controlReceiver, filter);
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_transparent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, CalculatorActivity.class), 0))
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // HelperService takes the same notification id and removes it, so this service stays in
        // the foreground without a notification.
        HelperService.start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        reloadLockedApps();
        startWatching();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(watchTask);
        unregisterReceiver(controlReceiver);
        unregisterReceiver(packageReceiver);
        stopForeground(true);
        lockedApps = null;
        super.onDestroy();
    }

    /**
     * Locks every stored package again; the app in front is checked afresh at the next look.
     */
    void reloadLockedApps() {
        lastPackage = null;
        lockedApps.clear();
        lockedApps.addAll(lockStore.getLockedPackages());
    }

    private void startWatching() {
        if (!watching) {
            watching = true;
            handler.post(watchTask);
        }
    }

    void checkForeground() {
        if (!prefs.getBoolean("startApplock", false))
            return;
        String current = AppLockUtils.getForegroundPackage(this);
        if (current == null || current.equals(lastPackage))
            return;
        // The app that was in front has left: if it was unlocked, it is locked again now, or at
        // screen off when "immediately" is off.
        if (lastPackage != null && prefs.getBoolean("immediately", true) && !lockedApps.contains(lastPackage)
                && lockStore.getLockedPackages().contains(lastPackage))
            lockedApps.add(lastPackage);
        lastPackage = current;
        if (lockedApps.contains(current)) {
            lockedPackage = current;
            startActivity(lockScreenIntent(this, prefs, current, false));
        }
    }
}
