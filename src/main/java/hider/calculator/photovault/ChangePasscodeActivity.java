/*
 * Changes the stored "mpass" only when the old password matches, the new one is not empty and the
 * repeat equals it; then it saves and closes. Each failed check shows one toast and keeps the
 * typed text so the user can correct it.
 */
package hider.calculator.photovault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import calculator.applock.AppLockUtils;

/**
 * Changes the vault password ("mpass"): the old one, then the new one twice.
 */
public class ChangePasscodeActivity extends Activity {

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passcode);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final EditText oldField = (EditText) findViewById(R.id.etChangeOld);
        final EditText newField = (EditText) findViewById(R.id.etChangeNew);
        final EditText repeatField = (EditText) findViewById(R.id.etChangeRepeat);

        findViewById(R.id.btnChangeSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = newField.getText().toString();
                // With no "mpass" saved yet, the old field must match the default given here.
                if (!oldField.getText().toString().equals(prefs.getString("mpass", "0000"))) {
                    showMessage("Old password is wrong");
                } else if (newPassword.length() < 1) {
                    showMessage("Please Enter New Password");
                } else if (!repeatField.getText().toString().equals(newPassword)) {
                    showMessage("Please reEnter Correct Password");
                } else {
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once, so a read right after finish already sees the new password.
                    prefs.edit().putString("mpass", newPassword).apply();
                    showMessage("Password has been changed");
                    finish();
                }
            }
        });

        // Without a loaded typeface the fields keep the default font.
        if (AppLockUtils.typeface != null) {
            oldField.setTypeface(AppLockUtils.typeface);
            newField.setTypeface(AppLockUtils.typeface);
            repeatField.setTypeface(AppLockUtils.typeface);
        }
    }

    @Override
    protected void onPause() {
        // Runs on every pause, not only on finish, so leaving by any route plays the exit
        // animation.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }
}
