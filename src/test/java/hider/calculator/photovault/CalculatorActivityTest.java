/*
 * Drives CalculatorActivity under Robolectric: each test seeds the default SharedPreferences,
 * builds the activity, clicks its keys, and checks the display, the toasts and the next activity
 * it starts. setUp provides the application and the preferences that every test reads and writes.
 * start marks the app as past first run and stores a password before the activity is built, so its
 * setup sees them. press turns a string into key clicks and returns the display, and nextStarted
 * reads which activity was launched. The tests cover first-run password setup, arithmetic,
 * password routing, the security-question reset, the answer colour, fingerprint unlock and the ad
 * flag.
 */
package hider.calculator.photovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import calculator.applock.ListApplicationActivity;

import com.keystore.stub.AndroidKeyStoreProvider;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** What the calculator does, through CalculatorActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    /**
     * Both are set again in setUp before each test; prefs is the default store the activities use,
     * as the asserts on mpass, seq_question and CalcColor show.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Runs the tasks now due on the paused main looper, so work posted by onCreate or by a click
     * has happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * commit writes synchronously, so isFirstTime=false and mpass are stored before setup runs,
     * and the password setup screen is not started; the looper is then drained.
     */
    private CalculatorActivity start(String password) {
        prefs.edit().putBoolean("isFirstTime", false).putString("mpass", password).commit();
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        idle();
        return calc;
    }

    /**
     * Depth-first search of the view tree for the first Button whose text is "."; it returns null
     * when no such button exists. The point key is found by its label, not by an id.
     */
    private static Button pointKey(View view) {
        if (view instanceof Button && ".".contentEquals(((Button) view).getText()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = pointKey(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Presses the keys: digits, + - * / =, '.' point, '<' delete, 'C' reset. Returns the display. */
    private static String press(CalculatorActivity calc, String keys) {
        // Indexed by k - '0', so '7' - '0' = 7 selects R.id.char7.
        int[] digits = {R.id.char0, R.id.char1, R.id.char2, R.id.char3, R.id.char4,
                R.id.char5, R.id.char6, R.id.char7, R.id.char8, R.id.char9};
        for (char k : keys.toCharArray()) {
            View key;
            // Any character that is not a digit, '.', + - * / = or '<' falls through to reset_btn,
            // so 'C' and any other letter press reset.
            if (Character.isDigit(k)) key = calc.findViewById(digits[k - '0']);
            else if (k == '.') key = pointKey(calc.getWindow().getDecorView());
            else key = calc.findViewById(k == '+' ? R.id.plus_btn : k == '-' ? R.id.minus_btn
                    : k == '*' ? R.id.multiply_btn : k == '/' ? R.id.divide_btn : k == '='
                    ? R.id.equal_btn : k == '<' ? R.id.del_btn : R.id.reset_btn);
            // performClick returns false when no click listener is attached, so a key that is not
            // wired fails here, and the message names that key.
            assertTrue("key " + k, key.performClick());
        }
        return display(calc);
    }

    private static String display(CalculatorActivity calc) {
        return ((EditText) calc.findViewById(R.id.ans_edittext)).getText().toString();
    }

    private static String temp(CalculatorActivity calc) {
        return ((TextView) calc.findViewById(R.id.tvTempText)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only starts made
     * since the previous read. It returns null when nothing was started.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void firstRunSetsPasswordAndQuestion_thenFoldersExistAndPasswordOpens() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        // With no isFirstTime preference, the calculator starts StartSetPasswordActivity for a
        // result instead of waiting for input.
        ShadowActivity.IntentForResult setup = shadowOf(calc).getNextStartedActivityForResult();
        assertEquals(StartSetPasswordActivity.class.getName(), setup.intent.getComponent().getClassName());

        StartSetPasswordActivity start = Robolectric.buildActivity(StartSetPasswordActivity.class, setup.intent).setup().get();
        // The checks come in order: an empty new password, an empty repeat, and then a repeat that
        // does not match. Each one only shows a toast.
        click(start, R.id.create_btn);
        assertEquals("Please Enter New Password", ShadowToast.getTextOfLatestToast());
        type(start, R.id.new_pwd, "1234");
        click(start, R.id.create_btn);
        assertEquals("Please reEnter Password", ShadowToast.getTextOfLatestToast());
        type(start, R.id.repeat_pwd, "1235");
        click(start, R.id.create_btn);
        assertEquals("Please reEnter Correct Password", ShadowToast.getTextOfLatestToast());
        type(start, R.id.repeat_pwd, "1234");
        click(start, R.id.create_btn);
        // Advances 2 seconds of looper time so the delayed step that shows the question section
        // (llOp2) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, start.findViewById(R.id.llOp2).getVisibility());
        click(start, R.id.save_btn);
        assertEquals("Please Enter Question", ShadowToast.getTextOfLatestToast());
        type(start, R.id.et_que, "First pet?");
        click(start, R.id.save_btn);
        assertEquals("Please Enter Answer", ShadowToast.getTextOfLatestToast());
        type(start, R.id.et_ans, "Rex");
        click(start, R.id.save_btn);
        // The question and the answer are required too; once both are given, the screen finishes
        // and all three values are in prefs.
        assertTrue(start.isFinishing());
        assertEquals("1234", prefs.getString("mpass", null));
        assertEquals("First pet?", prefs.getString("seq_question", null));
        assertEquals("Rex", prefs.getString("seq_answer", null));

        // Delivers the setup screen's own result code and data to the calculator, as the framework
        // does on return.
        shadowOf(calc).receiveResult(setup.intent, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        assertEquals("Enter or Calculate password to open Locker", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(app.getFilesDir(), "locker1762").isDirectory());
        assertFalse(prefs.getBoolean("isFirstTime", true));
        // The new password's reverse opens the app lock list at once, as after a restart.
        press(calc, "4321");
        assertEquals(ListApplicationActivity.class.getName(), nextStarted(calc));
        // C clears the typed 4321, so 1234 is read on its own and opens MainActivity.
        press(calc, "C1234");
        assertEquals(MainActivity.class.getName(), nextStarted(calc));
    }

    @Test
    public void cancellingSetupClosesTheApp() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        ShadowActivity.IntentForResult setup = shadowOf(calc).getNextStartedActivityForResult();
        // A cancelled setup finishes the calculator, so the app cannot be used without a password.
        shadowOf(calc).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);
        assertTrue(calc.isFinishing());
        assertEquals("You have to set password to start Application", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keysCalculateAndChainLeftToRight() {
        CalculatorActivity calc = start("1590");
        assertEquals("4", press(calc, "8/2="));
        // The display now holds the result 4, and 6 replaces it instead of being appended.
        assertEquals("6", press(calc, "6"));  // a digit after = starts a new calculation
        // Pressing / after 2+3 works out the pending sum: the display goes to 0 and the temp line
        // shows "5 /".
        assertEquals("0", press(calc, "C2+3/"));
        assertEquals("5 /", temp(calc));
        assertEquals("2.5", press(calc, "2="));
        assertEquals("5", press(calc, "C9-4="));
        assertEquals("12", press(calc, "C3*4="));
        // Operators are applied in the order pressed: (2*3)+1 = 7.
        assertEquals("7", press(calc, "C2*3+1="));
        // A minus pressed first gives the same result as 0 - 5 + 3 = -2.
        assertEquals("-2", press(calc, "C-5+3="));
        assertEquals("1.5", press(calc, "C1.5"));
        // Each '<' removes one character: 1.5, then 1., then 1.
        assertEquals("1", press(calc, "<<"));
        // A long press on delete clears the whole display.
        calc.findViewById(R.id.del_btn).performLongClick();
        assertEquals("", display(calc));
    }

    @Test
    public void arithmeticRulesAndErrorPaths() {
        CalculatorActivity calc = start("1590");
        // Dividing by zero keeps 5 in the display and shows a toast instead of a result.
        assertEquals("5", press(calc, "5/0="));
        assertEquals("cant divide by zero", ShadowToast.getTextOfLatestToast());
        // A second point in the same number is ignored, so 1..5 reads as 1.5.
        assertEquals("1.5", press(calc, "C1..5"));
        // Delete on empty input resets the whole calculation.
        press(calc, "C7+");
        assertEquals("7 +", temp(calc));
        assertEquals("0", press(calc, "<"));
        assertEquals("", temp(calc));
        // Deleting every typed digit leaves nothing typed: the total carries on.
        assertEquals("8", press(calc, "7+5<+1="));
        // The latest toast is still the one from 5/0, so none of these presses showed a toast.
        assertEquals("cant divide by zero", ShadowToast.getTextOfLatestToast());
        // On a device, deleting the last digit leaves a new empty String (this JVM gives "").
        for (String op : new String[]{"+8", "-6", "*7"}) {
            press(calc, "C7" + op.charAt(0) + "5<");
            calc.currentInput = new String("");
            // The expected result is 7 op 1: 7+1=8, 7-1=6, 7*1=7. The assertion message names the
            // case.
            assertEquals(op, op.substring(1), press(calc, op.charAt(0) + "1="));
        }
        // A result of 1 or 0 is a first operand like any other.
        assertEquals("0.25", press(calc, "C5-4=/4="));
        // A running total of 0 (from 5-5) is still used: 0-3 = -3.
        assertEquals("-3", press(calc, "C5-5-3="));
        assertEquals("-5", press(calc, "C0-5="));
        // The 0 from = also becomes the first operand of -3.
        assertEquals("-3", press(calc, "C5-5=-3="));
    }

    @Test
    public void passwordOpensVault_reverseOpensAppLock_needEqualWaitsForEquals() {
        CalculatorActivity calc = start("1590");
        press(calc, "1590");
        // The stored password alone opens MainActivity, and the calculator finishes.
        assertEquals(MainActivity.class.getName(), nextStarted(calc));
        assertTrue(calc.isFinishing());

        calc = start("1590");
        // The password typed in reverse opens the app lock list instead of the vault.
        press(calc, "0951");
        assertEquals(ListApplicationActivity.class.getName(), nextStarted(calc));

        // With needEqual set, typing the password starts nothing until = is pressed.
        prefs.edit().putBoolean("needEqual", true).commit();
        calc = start("1590");
        press(calc, "1590");
        assertNull(nextStarted(calc));
        press(calc, "=");
        assertEquals(MainActivity.class.getName(), nextStarted(calc));
    }

    @Test
    public void zerosThenEqualsOpenReset_rightAnswerSetsNewPassword() {
        prefs.edit().putString("seq_question", "First pet?").putString("seq_answer", "Rex").commit();
        CalculatorActivity calc = start("1590");
        // Four zeros followed by = open ResetActivity instead of producing a result.
        press(calc, "0000=");
        Intent next = shadowOf(calc).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), next.getComponent().getClassName());

        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, next).setup().get();
        assertEquals("First pet?", ((TextView) reset.findViewById(R.id.tvResetQuestion)).getText().toString());
        type(reset, R.id.etResetAnswer, "Tom");
        click(reset, R.id.btnResetCheck);
        // A wrong answer shows a toast and keeps the new-password section (llResetNew) hidden.
        assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reset.findViewById(R.id.llResetNew).getVisibility());
        type(reset, R.id.etResetAnswer, "Rex");
        click(reset, R.id.btnResetCheck);
        assertEquals(View.VISIBLE, reset.findViewById(R.id.llResetNew).getVisibility());
        type(reset, R.id.etResetNew, "2468");
        type(reset, R.id.etResetRepeat, "2469");
        click(reset, R.id.btnResetSave);
        // Entries that do not match are not saved, so the old password stays.
        assertEquals("1590", prefs.getString("mpass", null));
        type(reset, R.id.etResetRepeat, "2468");
        click(reset, R.id.btnResetSave);
        assertEquals("2468", prefs.getString("mpass", null));
        // After a successful save, the reset screen starts the calculator again.
        assertEquals(CalculatorActivity.class.getName(), nextStarted(reset));

        // Built without start(), so the activity reads the mpass the reset screen just saved.
        calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        press(calc, "2468");
        assertEquals(MainActivity.class.getName(), nextStarted(calc));
    }

    @Test
    public void colourDotRecoloursAnswerAreaAndIsKept() {
        CalculatorActivity calc = start("1590");
        click(calc, R.id.rlColor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gvColorList);
        // The colour dialog offers 20 swatches in its grid.
        assertEquals(20, grid.getAdapter().getCount());
        // Picks the swatch at position 2.
        grid.performItemClick(null, 2, 2);
        // Three seconds of looper time let the delayed dismissal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
        // The chosen colour is stored under CalcColor and applied at once to the answer area's
        // background.
        assertEquals(-11751600, prefs.getInt("CalcColor", 0));
        assertEquals(-11751600, ((ColorDrawable) calc.findViewById(R.id.rlAnswer).getBackground()).getColor());

        // A fresh calculator reads CalcColor during setup and applies it again.
        calc = start("1590");
        assertEquals(-11751600, ((ColorDrawable) calc.findViewById(R.id.rlAnswer).getBackground()).getColor());
    }

    @Test
    public void fingerprintMatchOpensVault_failureVibrates() {
        // Fingerprint hardware with one enrolled print, a secure keyguard, the USE_FINGERPRINT
        // permission and isFinger are all in place before the activity starts.
        AndroidKeyStoreProvider.install();
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        prefs.edit().putBoolean("isFinger", true).commit();
        CalculatorActivity calc = start("1590");

        fingerprints.authenticationFails();
        // A failed match vibrates for 100 ms and starts nothing; a later match still opens
        // MainActivity.
        assertEquals(100, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertNull(nextStarted(calc));
        fingerprints.authenticationSucceeds();
        assertEquals(MainActivity.class.getName(), nextStarted(calc));
    }

    @Test
    public void fingerprintWithoutHardwareSaysSo() {
        prefs.edit().putBoolean("isFinger", true).commit();
        start("1590");
        // With isFinger on and no hardware detected, setup reports this in a toast.
        assertEquals("FingerPrint Hardware not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void billingStandInLeavesAdsOn() {
        start("1590");
        // Reads hideAd with a default of true, so a stored false is needed to pass: after setup,
        // hideAd is false.
        assertFalse(prefs.getBoolean("hideAd", true));
    }
}
