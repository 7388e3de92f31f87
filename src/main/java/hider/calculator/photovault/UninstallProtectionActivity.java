package hider.calculator.photovault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import calculator.applock.AppLockStore;
import calculator.applock.MyAppLockService;
import calculator.applock.WindowChangeDetectingService;

import java.util.ArrayList;

/**
 * Uninstall protection: while "uninstallProtection" is on, the package installer is locked in the
 * app lock store, the same as the switch of ApplockSettingActivity.
 */
public class UninstallProtectionActivity extends Activity {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    SwitchCompat uninstallSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_protection);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        uninstallSwitch = (SwitchCompat) findViewById(R.id.uninstall_protect_switch);
        // The saved state is restored before the listener is attached, so restoring writes nothing.
        uninstallSwitch.setChecked(prefs.getBoolean("uninstallProtection", false));
        uninstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                String packageName;
                editor.putBoolean("uninstallProtection", isChecked);
                editor.apply();
                AppLockStore appLockStore = new AppLockStore(getApplicationContext());
                if (Build.VERSION.SDK_INT >= 23) {
                    packageName = "com.google.android.packageinstaller";
                } else {
                    packageName = "com.android.packageinstaller";
                }
                appLockStore.setLockState(packageName, isChecked ? 1 : 0);
                if (isChecked) {
                    ArrayList<String> arrayList;
                    if (MyAppLockService.lockedApps != null) {
                        arrayList = MyAppLockService.lockedApps;
                    } else if (WindowChangeDetectingService.lockedApps == null) {
                        return;
                    } else {
                        arrayList = WindowChangeDetectingService.lockedApps;
                    }
                    arrayList.add(packageName);
                } else if (MyAppLockService.lockedApps != null) {
                    MyAppLockService.lockedApps.remove(packageName);
                } else if (WindowChangeDetectingService.lockedApps == null) {
                    return;
                } else {
                    WindowChangeDetectingService.lockedApps.remove(packageName);
                }
            }
        });
        findViewById(R.id.rlUninstallRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstallSwitch.setChecked(!uninstallSwitch.isChecked());
            }
        });
    }
}
