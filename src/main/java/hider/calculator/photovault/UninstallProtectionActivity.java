package hider.calculator.photovault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import calculator.applock.ApplockSettingActivity;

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
        uninstallSwitch.setOnCheckedChangeListener(
                new ApplockSettingActivity.UninstallSwitchListener(getApplicationContext(), editor));
        findViewById(R.id.rlUninstallRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uninstallSwitch.setChecked(!uninstallSwitch.isChecked());
            }
        });
    }
}
