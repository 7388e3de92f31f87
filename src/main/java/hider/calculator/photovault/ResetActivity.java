/*
 * Walks the user through two panels. The check button compares the typed answer with the saved
 * "seq_answer", trimmed and ignoring case, and only on a match swaps the question panel for the
 * new-password panel. The save button checks the two entries in a fixed order before writing:
 * empty, then the 4-digit length for passcode resets only, then whether the repeat matches. A
 * passcode reset returns RESULT_OK to its caller, while a vault password reset opens
 * CalculatorActivity instead.
 */
package hider.calculator.photovault;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.AppLockUtils;

/**
 * Forgotten password: the saved security question is asked, and the right answer lets the user
 * set a new vault password ("mpass"), or with "isFromReset" (from the lock screens) a new 4-digit
 * app lock passcode ("password"), which also makes the passcode the lock type.
 */
public class ResetActivity extends Activity {
    SharedPreferences prefs;
    boolean isFromReset;

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isFromReset = getIntent().getBooleanExtra("isFromReset", false);
        // The shared typeface is loaded here when no earlier screen has set it, because the fields
        // below are given it at the end of onCreate.
        if (AppLockUtils.typeface == null) {
            AppLockUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
        }

        final View questionLayout = findViewById(R.id.llResetQuestion);
        final View newLayout = findViewById(R.id.llResetNew);
        final TextView questionText = (TextView) findViewById(R.id.tvResetQuestion);
        final EditText answerField = (EditText) findViewById(R.id.etResetAnswer);
        final EditText newField = (EditText) findViewById(R.id.etResetNew);
        final EditText repeatField = (EditText) findViewById(R.id.etResetRepeat);
        questionText.setText(prefs.getString("seq_question", "Doesn't save any question yet."));
        if (isFromReset) {
            ((TextView) findViewById(R.id.tvResetNewTitle)).setText("Set a new 4-digit passcode");
            newField.setHint("New passcode");
            repeatField.setHint("Repeat passcode");
        }

        findViewById(R.id.btnResetCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing saved answer fails every attempt, so without a saved answer the
                // new-password panel never opens.
                String answer = prefs.getString("seq_answer", null);
                // Example: a saved " Blue " and a typed "blue" match, since both sides are trimmed
                // and compared without case.
                if (answer != null && answer.trim().equalsIgnoreCase(answerField.getText().toString().trim())) {
                    questionLayout.setVisibility(View.GONE);
                    newLayout.setVisibility(View.VISIBLE);
                } else {
                    showMessage("Wrong answer");
                }
            }
        });

        findViewById(R.id.btnResetSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = newField.getText().toString();
                String repeatPassword = repeatField.getText().toString();
                if (newPassword.length() < 1) {
                    showMessage("Please Enter New Password");
                } else if (isFromReset && newPassword.length() != 4) {
                    showMessage("Passcode must have 4 digits");
                } else if (!repeatPassword.equals(newPassword)) {
                    showMessage("Please reEnter Correct Password");
                } else if (isFromReset) {
                    // Both values go in one apply, so the new passcode and the lock-type flag are
                    // written together.
                    prefs.edit().putString("password", newPassword).putBoolean("isPattern", false).apply();
                    showMessage("Passcode has been reset");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    prefs.edit().putString("mpass", newPassword).apply();
                    showMessage("Password has been reset");
                    // The vault password path has no caller waiting for a result, so it opens
                    // CalculatorActivity and closes itself.
                    startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                    finish();
                }
            }
        });

        questionText.setTypeface(AppLockUtils.typeface);
        answerField.setTypeface(AppLockUtils.typeface);
        newField.setTypeface(AppLockUtils.typeface);
        repeatField.setTypeface(AppLockUtils.typeface);
    }
}
