/*
 * Runs a four-function calculator whose display also serves as password entry: the stored password
 * opens the vault screen and its reverse opens the app-lock list. Digit handlers append to
 * currentInput and show it. Each operator handler first settles any other pending operator through
 * onClickListenerEqual, then folds the shown value into the shared running fields. onCreate loads
 * preferences, storage paths and the theme color, asks for a password on first run, and, when
 * enabled, starts fingerprint listening with a keystore-backed AES cipher. onPause and onResume
 * cancel and restart that listening, and a billing listener records purchase state and price in
 * preferences.
 */
package hider.calculator.photovault;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import adapter.ColorGridAdapter;

import calculator.applock.AppLockUtils;
import calculator.applock.ListApplicationActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.material.widget.PaperButton;
import com.security.SecurityInit;
import com.vault.paths.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * After a reset the calculator state is accumulator 0, quotient 1, lastResult 1, pendingOperator '
 * ' and divideCount 0. The arithmetic handlers rely on these sentinel values to tell a first
 * operand from a running result, so any new path that clears the calculator should go through
 * onClickListenerReset.
 */
public class CalculatorActivity extends Activity {

    /**
     * The three static billing strings are filled from string resources in onCreate, and
     * BillingListener reads productId.
     */
    private static String licenseKey;
    private static String billingId;
    private static String productId = "";
    String digit5Text;
    /**
     * Value parsed from the display by the latest operator press; it is set to 0 when the display
     * text cannot be parsed.
     */
    float operand;
    String digit4Text;
    hider.calculator.photovault.FingerprintHandler fingerprintHelper;
    /**
     * Loaded in onCreate from the "mpass" preference and replaced in onActivityResult. The
     * reversed copy below is always recomputed right after it, so the two stay in step.
     */
    String password;
    String reversedPassword;
    /**
     * When true, PasswordTextWatcher never opens anything, so only a press of = can unlock.
     */
    boolean
            needEqual;
    String digit9Text;
    String digit1Text;
    SharedPreferences prefs;
    /**
     * Holds '+', '-', '*', '/', '=' or ' '. The value '=' means a result is showing, so the next
     * digit press starts over through a reset.
     */
    char pendingOperator;
    String digit7Text;
    String digit6Text;
    String digit3Text;
    /**
     * Shows the pending expression, such as "12 +", above the main display.
     */
    TextView tempDisplay;
    String inputText;
    String digit2Text;
    Vibrator vibrator;
    String digit0Text;
    private BillingProcessor billingProcessor;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private KeyGenerator keyGenerator;
    private KeyStore keyStore;
    private KeyguardManager keyguardManager;
    PaperButton digit0Button;
    PaperButton digit1Button;
    PaperButton digit2Button;
    PaperButton digit3Button;
    PaperButton digit4Button;
    PaperButton digit5Button;
    PaperButton digit6Button;
    PaperButton digit7Button;
    PaperButton digit8Button;
    PaperButton digit9Button;
    PaperButton deleteButton;
    PaperButton divideButton;
    Button equalButton;
    PaperButton minusButton;
    PaperButton multiplyButton;
    PaperButton plusButton;
    PaperButton resetButton;
    /**
     * Incremented only while it is 0, so it stays 0 or 1. It marks that the first dividend has
     * been taken since the last reset.
     */
    int divideCount;
    SharedPreferences.Editor prefsEditor;
    String digit8Text;
    EditText display;
    /**
     * Request code that ties the result of the password setup screen back to onActivityResult.
     */
    int passwordRequestCode = 143;
    Integer pressCount = Integer.valueOf(0);
    int spareCount = 0;
    String tempText1 = "";
    String lastText = "";
    String tempText2 = "";
    String tempText3 = "";
    String tempText4 = "";
    int decimalPlaces = 1;
    /**
     * Running result for + and −. A value of 0 together with quotient 1 means nothing has been
     * calculated yet.
     */
    Float accumulator = Float.valueOf(0.0F);
    /**
     * Running result for ÷. A value of 1 counts as "not started", and +, − and × copy their result
     * into it so a following division continues from that result.
     */
    Float quotient = Float.valueOf(1.0F);
    /**
     * Base for ×. It starts at 1, so the first × stores 1 × operand, the typed number itself.
     */
    Float lastResult = Float.valueOf(1.0F);
    String spare1 = "";
    /**
     * Text typed since the last operator press. When it is empty, operator handlers redisplay the
     * earlier value instead of calculating.
     */
    String currentInput = "";
    String spare2 = "";
    String spare3 = "";

    /**
     * Finishing the activity after starting the next screen removes the calculator from the back
     * stack.
     */
    private void openAppLockList() {
        startActivity(new Intent(this, ListApplicationActivity.class));
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
        finish();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
        finish();
    }

    /**
     * Creates an AES/CBC/PKCS7 key under the alias "sample_key" in the Android keystore, which
     * initCipher then loads. It must run before initCipher, and the checked errors from loading
     * the store or generating the key are rethrown unchecked.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void initKeyStore() {
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            this.keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            try {
                // An AndroidKeyStore instance has to be loaded, with null as the parameter, before
                // it can be used.
                this.keyStore.load(null);
                this.keyGenerator.init(new KeyGenParameterSpec.Builder("sample_key",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                this.keyGenerator.generateKey();
                return;
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException(e);
            } catch (CertificateException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                    "Failed to get KeyGenerator instance", e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(
                    "Failed to get KeyGenerator instance", e);
        }
    }

    /**
     * Writes the bitmap to lock_bg.jpg in the app's files directory as JPEG at quality 100, off
     * the UI thread. An IOException is only printed, and the file may then be missing.
     */
    void saveLockBackground(Context context, final Bitmap bitmap) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Builds the transformation "AES/CBC/PKCS7Padding" and initialises it for encryption with the
     * key made by initKeyStore. Any failure to load the key or initialise returns false after a
     * toast, and onCreate then skips fingerprint listening. A missing algorithm or padding is
     * rethrown.
     */
    public boolean initCipher() {
        try {
            this.cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                    + "/"
                    + KeyProperties.BLOCK_MODE_CBC
                    + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            try {
                this.keyStore.load(null);
                SecretKey secretKey = (SecretKey) this.keyStore.getKey("sample_key", null);
                this.cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                return true;
            } catch (Exception exception) {
                Toast.makeText(getApplicationContext(), "Faile to init cifer", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Clearing isFirstTime stops onCreate from launching the setup screen
        // again, and the new password comes from the "pass" extra.
        if ((requestCode == this.passwordRequestCode) && (resultCode == RESULT_OK)) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean("isFirstTime", false);
            editor.apply();
            this.password = intent.getStringExtra("pass");
            // The reversed password is recomputed at once so that the reversed-password check
            // matches the new password.
            this.reversedPassword = new StringBuffer(this.password).reverse().toString();
            Toast.makeText(this, "Enter or Calculate password to open Locker", Toast.LENGTH_LONG)
                    .show();
            DialogUtils.createAppFolders(this);
            // Plays the press effect on every keypad button except =, which is a plain Button.
            this.digit0Button.playPressEffect();
            this.digit1Button.playPressEffect();
            this.digit2Button.playPressEffect();
            this.digit3Button.playPressEffect();
            this.digit4Button.playPressEffect();
            this.digit5Button.playPressEffect();
            this.digit6Button.playPressEffect();
            this.digit7Button.playPressEffect();
            this.digit8Button.playPressEffect();
            this.digit9Button.playPressEffect();
            this.deleteButton.playPressEffect();
            this.divideButton.playPressEffect();
            this.minusButton.playPressEffect();
            this.multiplyButton.playPressEffect();
            this.plusButton.playPressEffect();
            this.resetButton.playPressEffect();
            return;
        }
        // A cancelled setup closes the calculator. isFirstTime stays true, so onCreate asks for a
        // password again on the next launch.
        if ((requestCode == this.passwordRequestCode) && (resultCode != RESULT_OK)) {
            Toast.makeText(this, "You have to set password to start Application",
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * With nothing typed, the input becomes "0". Otherwise the key's tag is appended, so typing 1,
     * 0 and 0 gives "100".
     */
    public void onClickListener0(View view) {
        // After =, a digit starts a new calculation, so all running state is reset first.
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }
        if (this.currentInput != "") {
            // The appended text comes from the button's tag in the layout, not from a literal in
            // this class.
            this.digit0Text = ((String) this.digit0Button.getTag());
            currentInput += this.digit0Text;
            this.display.setText(this.currentInput);
            return;
        }
        this.currentInput = "0";
        this.display.setText("0");
    }

    /**
     * Digit keys 1 to 9 follow the same pattern: reset if a result is showing, then append the
     * key's tag to currentInput and show it.
     */
    public void onClickListener1(View view) {
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }
        this.digit1Text = ((String) this.digit1Button.getTag());
        currentInput += this.digit1Text;
        this.display.setText(this.currentInput);
    }

    public void onClickListener2(View view) {
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }
        if (this.pendingOperator == '=') {
            onClickListenerEqual(this.equalButton);
        }
        this.digit2Text = ((String) this.digit2Button.getTag());
        currentInput += this.digit2Text;
        this.display.setText(this.currentInput);
    }

    public void onClickListener3(View view) {
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }

        this.digit3Text = ((String) this.digit3Button.getTag());
        this.currentInput += this.digit3Text;
        this.display.setText(this.currentInput);
    }

    public void onClickListener4(View view) {
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }

        this.digit4Text = ((String) this.digit4Button.getTag());
        this.currentInput += this.digit4Text;
        this.display.setText(this.currentInput);
    }

    public void onClickListener5(View view) {
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }

        this.digit5Text = ((String) this.digit5Button.getTag());
        this.currentInput += this.digit5Text;
        this.display.setText(this.currentInput);
    }

    public void onClickListener6(View view) {
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }

        this.digit6Text = ((String) this.digit6Button.getTag());
        this.currentInput += this.digit6Text;
        this.display.setText(this.currentInput);
    }

    public void onClickListener7(View view) {
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }

        this.digit7Text = ((String) this.digit7Button.getTag());
        this.currentInput += this.digit7Text;
        this.display.setText(this.currentInput);
    }

    public void onClickListener8(View view) {
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }

        this.digit8Text = ((String) this.digit8Button.getTag());
        this.currentInput += this.digit8Text;
        this.display.setText(this.currentInput);
    }

    public void onClickListener9(View view) {
        if (this.pendingOperator == '=') {
            onClickListenerReset(this.resetButton);
        }

        this.digit9Text = ((String) this.digit9Button.getTag());
        this.currentInput += this.digit9Text;
        this.display.setText(this.currentInput);
    }

    /**
     * Any other pending operator is settled first through onClickListenerEqual, which runs its
     * handler with a null view. Evaluation is therefore strictly left to right: 8 − 2 ÷ 3 = gives
     * 6 ÷ 3 = 2.
     */
    public void onClickListenerDivide(View view) {
        if (this.pendingOperator == '+') {
            onClickListenerEqual(this.plusButton);
        } else if (this.pendingOperator == '-') {
            onClickListenerEqual(this.minusButton);
        } else if (this.pendingOperator == '*') {
            onClickListenerEqual(this.multiplyButton);
        }
        this.pendingOperator = '/';
        this.inputText = this.display.getText().toString();
        try {
            this.tempDisplay.setText(this.display.getText().toString() + " " + this.pendingOperator);
            // The divisor is parsed from the display text; currentInput is used only to check that
            // a number was typed.
            this.operand = Float.parseFloat(this.inputText);
        } catch (Exception e) {
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            this.operand = 0.0F;
        }
        // A quotient of exactly 1 counts as not started. divideCount and the accumulator (0 only
        // before any result) separate the first division, where the operand becomes the dividend,
        // from a result that happens to be 1.
        if ((!"".equals(this.currentInput)) && (this.quotient.floatValue() == 1.0F)) {
            if ((this.divideCount == 0) && (this.accumulator.floatValue() == 0.0F)) {
                // First division after a reset: typing 8 then ÷ stores 8 / 1 = 8 as the dividend,
                // and typing 2 then = divides 8 / 2 = 4.
                this.quotient = Float.valueOf(this.operand / this.quotient);
                this.divideCount += 1;
            } else {
                // Continues from an earlier result of 1. For example, 5 − 4 ÷ 3 = reaches this
                // branch and gives 1 / 3, which is shown as "0.3333".
                this.quotient = Float.valueOf(this.quotient / this.operand);
            }
            this.accumulator = this.quotient;
            this.lastResult = this.quotient;
            // The pattern "#.####" shows at most four decimals and drops trailing zeros, so 4.0
            // shows as "4" and 2/3 as "0.6667".
            this.display.setText(new DecimalFormat("#.####").format(this.quotient));
        } else if ((!"".equals(this.currentInput)) && (this.quotient.floatValue() != 1.0F)) {
            try {
                // Float division does not throw; a zero divisor is sent to the catch below.
                if (this.operand == 0.0F) throw new ArithmeticException();
                // When the divisor is zero, a toast is shown and the quotient keeps its old value.
                this.quotient = Float.valueOf(this.quotient / this.operand);
            } catch (Exception e) {
                Toast.makeText(this, "cant divide by zero", Toast.LENGTH_LONG).show();
            }
            this.accumulator = this.quotient;
            this.lastResult = this.quotient;
            this.display.setText(new DecimalFormat("#.####").format(this.quotient));
        } else {
            // With nothing typed, the shown value is put back unchanged.
            this.display.setText(this.inputText);
        }
        this.currentInput = "";
        this.tempDisplay.setText(this.display.getText().toString() + " " + this.pendingOperator);
        // A real button press clears the display to "0" for the next operand. Calls from
        // onClickListenerEqual pass null, so the result stays on the display where the password
        // check can read it.
        if (view != null) {
            this.display.setText("0");
            return;
        }
    }

    /**
     * Runs the pending operation with a null view so the result stays shown, then compares the
     * display text exactly with the password and its reverse. Operator handlers also call this in
     * the middle of a chain, so an intermediate result equal to the password opens the vault too.
     */
    public void onClickListenerEqual(View view) {
        if (this.pendingOperator == '+') {
            onClickListenerPlus(null);
        } else if (this.pendingOperator == '-') {
            onClickListenerMinus(null);
        } else if (this.pendingOperator == '*') {
            onClickListenerMultiply(null);
        } else if (this.pendingOperator == '/') {
            onClickListenerDivide(null);
        }
        // A match with the password opens the vault. Otherwise a match with the reverse opens the
        // app-lock list.
        if (!this.display.getText().toString().equals(this.password)) {
            // The reversed password opens the app lock list
            if (this.display.getText().toString().equals(this.reversedPassword)) {
                openAppLockList();
            }
        } else {
            openMainActivity();
        }
        // A display of exactly "0000" opens ResetActivity and closes the calculator.
        if (this.display.getText().toString().equals("0000")) {
            startActivity(new Intent(getApplicationContext(),
                    ResetActivity.class));
            finish();
        }
        // Marking the result as final makes the next digit reset the calculator and the next
        // operator start from the shown value.
        this.pendingOperator = '=';
        this.tempDisplay.setText("");
    }

    /**
     * The same left-to-right settling as division is done here, and the subtraction itself reads
     * currentInput rather than the display.
     */
    public void onClickListenerMinus(View view) {
        if (this.pendingOperator == '+') {
            onClickListenerEqual(this.plusButton);
        } else if (this.pendingOperator == '*') {
            onClickListenerEqual(this.multiplyButton);
        } else if (this.pendingOperator == '/') {
            onClickListenerEqual(this.divideButton);
        }
        this.pendingOperator = '-';
        this.inputText = this.display.getText().toString();
        try {
            this.operand = Float.parseFloat(this.inputText);
        } catch (Exception e) {
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            this.operand = 0.0F;
        }
        // With nothing typed and nothing calculated yet (accumulator 0, quotient 1), this press
        // starts a negative number: currentInput becomes "-" and the digits typed next are
        // appended to it.
        if ("".equals(this.currentInput) && (this.accumulator.floatValue() == 0.0F)
                && (this.quotient.floatValue() == 1.0F)) {
            // Then typing 5 gives "-5", which the next operator parses as −5.
            this.currentInput += "-";
        } else if (!"".equals(this.currentInput)) {
            // Accumulator 0 with quotient 1 marks the first operand (a result of 0 sets both to
            // 0). Typing 9 then − stores 9 − 0 = 9, and typing 4 then = gives 9 − 4 = 5.
            if ((this.accumulator.floatValue() == 0.0F) && (this.quotient.floatValue() == 1.0F)) {
                try {
                    this.accumulator = Float
                            .valueOf(Float.parseFloat(this.currentInput) - this.accumulator);
                } catch (Exception e) {
                    Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
                    this.accumulator = 0.0F;
                }
                this.display.setText(new DecimalFormat("#.####").format(this.accumulator));
                this.lastResult = this.accumulator;
                // Copying the result into quotient and lastResult lets a following ÷ or × continue
                // from it.
                this.quotient = this.accumulator;
                this.currentInput = "";
            } else {
                try {
                    this.accumulator = Float
                            .valueOf(this.accumulator - Float.parseFloat(this.currentInput));
                } catch (Exception e) {
                    Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
                    this.accumulator = 0.0F;
                }
                this.display.setText(new DecimalFormat("#.####").format(this.accumulator));
                this.lastResult = this.accumulator;
                this.quotient = this.accumulator;
                this.currentInput = "";
            }
        }
        // The temporary line shows the value just stored and the operator, such as "9 -".
        this.tempDisplay.setText(this.display.getText().toString() + " " + this.pendingOperator);
        if (view != null) {
            this.display.setText("0");
            return;
        }
    }

    /**
     * Multiplies lastResult by the number on the display. For example, 3 + 4 × 2 = settles 3 + 4 =
     * 7 first and then gives 7 × 2 = 14.
     */
    public void onClickListenerMultiply(View view) {
        if (this.pendingOperator == '/') {
            onClickListenerEqual(this.divideButton);
        } else if (this.pendingOperator == '+') {
            onClickListenerEqual(this.plusButton);
        } else if (this.pendingOperator == '-') {
            onClickListenerEqual(this.minusButton);
        }
        this.pendingOperator = '*';
        this.inputText = this.display.getText().toString();
        try {
            this.operand = Float.parseFloat(this.inputText);
        } catch (Exception e) {
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            this.operand = 0.0F;
        }
        // With nothing typed, the running value is not multiplied again and the shown text is put
        // back.
        if (!"".equals(this.currentInput)) {
            this.lastResult = Float.valueOf(this.lastResult.floatValue() * this.operand);
            this.accumulator = this.lastResult;
            this.quotient = this.lastResult;
            this.display.setText(new DecimalFormat("#.####").format(this.lastResult));
        } else {
            this.display.setText(this.inputText);
        }
        this.currentInput = "";
        this.tempDisplay.setText(this.display.getText().toString() + " " + this.pendingOperator);
        if (view != null) {
            this.display.setText("0");
            return;
        }
    }

    /**
     * Adds the number on the display, not currentInput, to the accumulator. For example, 3 +
     * stores 0 + 3 = 3, and 4 = then gives 3 + 4 = 7.
     */
    public void onClickListenerPlus(View view) {
        if (this.pendingOperator == '-') {
            onClickListenerEqual(this.minusButton);
        } else if (this.pendingOperator == '*') {
            onClickListenerEqual(this.multiplyButton);
        } else if (this.pendingOperator == '/') {
            onClickListenerEqual(this.divideButton);
        }
        this.pendingOperator = '+';
        if (!"".equals(this.currentInput)) {
            try {
                this.accumulator = Float.valueOf(this.accumulator
                        + Float.parseFloat(this.display.getText().toString()));
            } catch (Exception e) {
                Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
                this.accumulator = 0.0F;
            }
            this.display.setText(new DecimalFormat("#.####").format(this.accumulator));
        } else {
            this.display.setText(new DecimalFormat("#.####").format(this.accumulator));
        }
        this.lastResult = this.accumulator;
        this.quotient = this.accumulator;
        this.currentInput = "";
        this.tempDisplay.setText(this.display.getText().toString() + " " + this.pendingOperator);
        if (view != null) {
            this.display.setText("0");
            return;
        }
    }

    /**
     * Adds a decimal point only when currentInput has none, so "12" becomes "12." and further
     * presses change nothing. A lone "." cannot be parsed, so an operator press then shows a toast
     * and uses 0.
     */
    public void onClickListenerPoint(View view) {
        boolean bool = false;
        if (this.currentInput != null) {
            for (int i = 0; i < this.currentInput.length(); i++) {
                if (this.currentInput.charAt(i) == '.') {
                    bool = true;
                    break;
                }
            }
        }
        if (!bool) {
            if (this.currentInput == null) {
                this.currentInput = this.currentInput + "0.";
            } else {
                this.currentInput = this.currentInput + ".";
            }
        }
        this.display.setText(this.currentInput);
    }

    /**
     * Restores the sentinel values listed on the class. The display shows "0" because "#.####"
     * formats 0 as "0".
     */
    public void onClickListenerReset(View view) {
        this.currentInput = "";
        this.pressCount = Integer.valueOf(0);
        this.tempDisplay.setText("");
        this.accumulator = Float.valueOf(0.0F);
        this.lastResult = Float.valueOf(1.0F);
        this.quotient = Float.valueOf(1.0F);
        this.pendingOperator = ' ';
        this.divideCount = 0;
        this.display.setText(new DecimalFormat("#.####").format(this.accumulator));
    }

    /**
     * Removes the last typed character, so "125" becomes "12". The display can become empty, and
     * once nothing is left to delete, a further press clears the whole calculation.
     */
    public void onClickListener_del(View view) {
        if (!"".equals(this.currentInput)) {
            StringBuilder builder = new StringBuilder(80);
            builder.append(this.currentInput);
            builder.deleteCharAt(builder.length() - 1);
            this.currentInput = builder.toString();
            this.display.setText(this.currentInput);
            return;
        }
        onClickListenerReset(null);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SecurityInit.init();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        licenseKey = getResources().getString(R.string.lic_key);
        billingId = getResources().getString(R.string.billing_id);
        productId = getResources().getString(R.string.prod_id);


        // The billing flag is stored statically for other screens. The billing processor is
        // created only when the service is available, so otherwise billingProcessor stays null and
        // BillingListener is never called.
        AppPaths.billingEnabled = BillingProcessor.isIabServiceAvailable(this);
        if (AppPaths.billingEnabled) {
            billingProcessor = new BillingProcessor(this, licenseKey, billingId, new BillingListener());
        }

        setContentView(R.layout.activity_calc);

        // The typeface is held in a static field so other screens can reuse it, and it is applied
        // to the display further down.
        AppLockUtils.typeface = Typeface.createFromAsset(super.getAssets(), "tf.ttf");
        tempDisplay = findViewById(R.id.tvTempText);

        // rootPath starts at the private locker directory, while restorePath points to a
        // folder on external storage named after the app.
        AppPaths.lockerPath = getFilesDir() + "/locker1762";

        AppPaths.rootPath = AppPaths.lockerPath;
        String basePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
        AppPaths.restorePath = basePath;

        AppLockUtils.applyNightMode(getApplicationContext(), prefs.getBoolean("isNightMode", false));
        final RelativeLayout answerLayout = findViewById(R.id.rlAnswer);
        // The result area takes its saved "CalcColor" and falls back to the toolbar color when
        // none is saved.
        answerLayout.setBackgroundColor(prefs.getInt("CalcColor", getResources().getColor(R.color.toolbar_color)));
        // Lets the user pick the calculator's theme color
        findViewById(R.id.rlColor).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                final Dialog colorDialog = new Dialog(CalculatorActivity.this, R.style.Theme_Dialog_noActionBar);
                // Twenty fixed ARGB colors. Grid position i maps to colors[i].
                final int[] colors = new int[]{
                        -769226, -13615201, -11751600, -26624, -49023,
                        -14575885, -7617718, -43230, -16537100, -3285959,
                        -8825528, -6543440, -16728876, -5317, -6381922,
                        -14606047, -16738680, -16121, -10453621, -4941};

                View view = CalculatorActivity.this.getLayoutInflater().inflate(R.layout.grid_dialog_color, null);
                TextView tvTitle = view.findViewById(R.id.textView1);
                tvTitle.setText("Calculator Theme");
                GridView gridView = view.findViewById(R.id.gvColorList);
                gridView.setAdapter(new ColorGridAdapter(CalculatorActivity.this, colors));

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        colorDialog.dismiss();
                        // The old color is read before the new one is saved, so the animation
                        // fades from the previous color to the chosen one.
                        int fromColor = prefs.getInt("CalcColor",
                                getResources().getColor(R.color.toolbar_color));
                        // The chosen color is also kept in a static field for other screens.
                        AppLockUtils.calcColor = colors[i];
                        prefsEditor.putInt("CalcColor", colors[i]);
                        prefsEditor.apply();
                        ObjectAnimator colorAnimator =
                                ObjectAnimator.ofObject(
                                        answerLayout, "backgroundColor",
                                        new ArgbEvaluator(), fromColor, colors[i]);
                        // The fade from the old to the new background color takes 2000 ms.
                        colorAnimator.setDuration(2000);
                        colorAnimator.start();
                    }
                });

                colorDialog.setContentView(view);
                colorDialog.show();
            }
        });
        // When no password has been saved, "0000" is used, and the reverse is computed once for
        // the checks in onClickListenerEqual and the text watcher.
        this.password = this.prefs.getString("mpass", "0000");
        this.reversedPassword = new StringBuffer(this.password).reverse().toString();
        // When the "password" preference is not four characters long, which includes the default
        // "000", and no saved background exists, a screen-sized wallpaper asset is copied to
        // lock_bg.jpg.
        if (this.prefs.getString("password", "000").length() != 4) {
            File lockBackground = new File(getFilesDir() + "/lock_bg.jpg");
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (!lockBackground.exists()) {
                saveLockBackground(this, AppLockUtils.loadAssetBackground(this,
                        "bg/wallpaper1.jpg",
                        metrics.widthPixels,
                        metrics.heightPixels));
            }
        }
        this.vibrator = ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
        // Decides whether typing alone can unlock or whether = must be pressed.
        this.needEqual = this.prefs.getBoolean("needEqual", false);
        this.display = findViewById(R.id.ans_edittext);
        this.display.setTypeface(AppLockUtils.typeface);
        this.digit0Button = findViewById(R.id.char0);
        this.digit1Button = findViewById(R.id.char1);
        this.digit2Button = findViewById(R.id.char2);
        this.digit3Button = findViewById(R.id.char3);
        this.digit4Button = findViewById(R.id.char4);
        this.digit5Button = findViewById(R.id.char5);
        this.digit6Button = findViewById(R.id.char6);
        this.digit7Button = findViewById(R.id.char7);
        this.digit8Button = findViewById(R.id.char8);
        this.digit9Button = findViewById(R.id.char9);
        this.plusButton = findViewById(R.id.plus_btn);
        this.minusButton = findViewById(R.id.minus_btn);
        this.multiplyButton = findViewById(R.id.multiply_btn);
        this.divideButton = findViewById(R.id.divide_btn);
        this.deleteButton = findViewById(R.id.del_btn);
        this.resetButton = findViewById(R.id.reset_btn);
        this.equalButton = findViewById(R.id.equal_btn);
        // A long touch on delete runs the same handler as a short press.
        this.deleteButton.setOnLongTouchListener(new DeleteLongTouchListener());
        // Shows the reset value "0" before the watcher is attached, so this first text is not
        // checked against the password.
        this.display.setText(new DecimalFormat("#.####").format(this.accumulator));
        this.display.addTextChangedListener(new PasswordTextWatcher());
        // isFirstTime becomes false only when setup returns RESULT_OK in onActivityResult.
        if (this.prefs.getBoolean("isFirstTime", true)) {
            startActivityForResult(new Intent(getApplicationContext(),
                    StartSetPasswordActivity.class), this.passwordRequestCode);
        }
        // Each missing requirement shows a toast and returns from onCreate early. The keypad still
        // works because all views are already bound by this point.
        if (this.prefs.getBoolean("isFinger", false)) {
            this.keyguardManager = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE));
            this.fingerprintManager = ((FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE));
            if (!this.fingerprintManager.isHardwareDetected()) {
                Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!this.keyguardManager.isKeyguardSecure()
                    || !this.fingerprintManager.hasEnrolledFingerprints()) {
                Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
                return;
            }
            // The key has to exist before initCipher loads it, so the order of these two calls
            // matters.
            initKeyStore();
            if (!initCipher()) {
                return;
            }
            // The cipher is wrapped in a CryptoObject so a successful fingerprint authorises the
            // key that requires authentication.
            this.cryptoObject = new FingerprintManager.CryptoObject(cipher);
            fingerprintHelper = new hider.calculator.photovault.FingerprintHandler(this);
            this.fingerprintHelper.startListening(this.fingerprintManager, cryptoObject, new StartupFingerprintListener());
            // The hint is shown only once, because the flag is cleared the first time.
            if (prefs.getBoolean("isFirstFinger", true)) {
                prefsEditor.putBoolean("isFirstFinger", false);
                prefsEditor.apply();
                Toast.makeText(getApplicationContext(), "Hint: you can also use fingerprint", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each failed fingerprint attempt vibrates for 100 ms, and a match opens the vault.
     */
    class StartupFingerprintListener implements hider.calculator.photovault.FingerprintHandler.FingerprintCallback {
        @Override
        public void onFailure() {
            CalculatorActivity.this.vibrator.vibrate(100L);
        }

        @Override
        public void onSuccess() {
            CalculatorActivity.this.openMainActivity();
        }
    }

    /**
     * Listening is cancelled only when a helper exists and holds a callback.
     */
    @Override
    protected void onPause() {
        if (this.fingerprintHelper != null) {
            if (this.fingerprintHelper.callback != null) this.fingerprintHelper.cancel();
        }
        super.onPause();
    }

    /**
     * onResume also runs right after onCreate, so listening started there is reset and started
     * again here with a new callback.
     */
    @Override
    protected void onResume() {
        if (this.fingerprintHelper != null) {
            if (this.fingerprintHelper.callback != null) {
                this.fingerprintHelper.reset();
                this.fingerprintHelper.startListening(
                        this.fingerprintManager, this.cryptoObject, new ResumeFingerprintListener());
            }
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Callback fired by the delete button's long touch.
     */
    public interface OnLongTouchListener {
        void onLongTouch();
    }

    /**
     * Gives the same responses as the startup listener: vibrate for 100 ms on failure and open the
     * vault on success.
     */
    class ResumeFingerprintListener implements hider.calculator.photovault.FingerprintHandler.FingerprintCallback {
        @Override
        public void onFailure() {
            CalculatorActivity.this.vibrator.vibrate(100L);
        }

        @Override
        public void onSuccess() {
            CalculatorActivity.this.openMainActivity();
        }
    }

    /**
     * Keeps purchase state in preferences: "hideAd" holds whether productId is owned, and "price"
     * holds its listed price text.
     */
    class BillingListener implements BillingProcessor.IBillingHandler {
        @Override
        public void onBillingError(int errorCode, Throwable error) {
        }

        @Override
        public void onPurchaseHistoryRestored() {
            boolean purchased = billingProcessor.isPurchased(productId);
            prefsEditor.putBoolean("hideAd", purchased);
            prefsEditor.apply();
        }

        @Override
        public void onProductPurchased(String transactionId, TransactionDetails purchaseData) {
        }

        @Override
        public void onBillingInitialized() {
            // When the listing is unavailable, neither price nor purchase state is written.
            SkuDetails listing = billingProcessor.getPurchaseListingDetails(productId);
            if (listing != null) {
                boolean purchased = billingProcessor.isPurchased(productId);
                prefsEditor.putString("price", listing.priceText);
                prefsEditor.putBoolean("hideAd", purchased);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Checks every display change against the password without regard to case, unless needEqual is
     * set.
     */
    class PasswordTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The reverse is acted on only when the text differs from the password. A palindromic
            // password such as "1221" therefore opens only the vault.
            if ((!s.toString().equalsIgnoreCase(CalculatorActivity.this.password)) && (s.toString().equalsIgnoreCase(CalculatorActivity.this.reversedPassword)) && (!CalculatorActivity.this.needEqual)) {
                CalculatorActivity.this.openAppLockList();
            }
            if (s.toString().equalsIgnoreCase(CalculatorActivity.this.password) && (!CalculatorActivity.this.needEqual)) {
                CalculatorActivity.this.openMainActivity();
            }
        }
    }

    /**
     * Passes a null view, which the delete handler does not use.
     */
    class DeleteLongTouchListener implements OnLongTouchListener {
        @Override
        public void onLongTouch() {
            CalculatorActivity.this.onClickListener_del(null);
        }
    }
}
