/*
 * Runs a two-step passcode entry on one input field; the OK listener reads the field on each press
 * and carries the first entry across presses in firstCode.
 */
package calculator.applock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hider.calculator.photovault.R;

/**
 * Sets the app lock passcode: four digits typed twice are saved as "password", then RESULT_OK.
 */
public class SetAppPwdActivity extends Activity {
    SharedPreferences prefs;
    TextView titleText;
    EditText codeInput;
    /**
     * Null means the next entry is the first one; otherwise it is the entry waiting to be
     * confirmed.
     */
    String firstCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_app_pwd);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        titleText = (TextView) findViewById(R.id.sap_title);
        codeInput = (EditText) findViewById(R.id.sap_input);
        findViewById(R.id.sap_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString();
                // Cleared before any check, so every press leaves the field empty for the next
                // entry.
                codeInput.setText("");
                // Only the length is checked; "123" is rejected but firstCode is kept, so the user
                // stays on the confirm step.
                if (code.length() != 4) {
                    Toast.makeText(getApplicationContext(), "Enter 4 digits", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (firstCode == null) {
                    firstCode = code;
                    titleText.setText("Enter the passcode again");
                    return;
                }
                // A mismatch such as "1234" then "1243" clears firstCode and returns to the first
                // step.
                if (!code.equals(firstCode)) {
                    firstCode = null;
                    titleText.setText("Enter a 4-digit passcode");
                    Toast.makeText(getApplicationContext(), "Passcodes did not match", Toast.LENGTH_SHORT).show();
                    return;
                }
                // apply writes in the background, and RESULT_OK is set right after, before the
                // activity finishes.
                prefs.edit().putString("password", code).apply();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
