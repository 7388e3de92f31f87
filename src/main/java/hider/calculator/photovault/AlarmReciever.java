package hider.calculator.photovault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import calculator.applock.AppLockUtils;
import calculator.applock.MyAppLockService;

/**
 * Receives the freeze alarm set by ApplockSettingActivity.freezeUntil. The freeze ends and
 * locking starts again, the same way the settings screen's "Enable App Lock" does it.
 */
public class AlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isFrozen", false);
        editor.putBoolean("startApplock", true);
        editor.apply();
        // With accessibility on, that service does the locking and reads "startApplock" itself.
        if (prefs.getBoolean("isAccess", false)) {
            return;
        }
        context.startService(new Intent(context, MyAppLockService.class));
        context.sendBroadcast(new Intent(AppLockUtils.START_SERVICE_ACTION));
    }
}
