/*
 * Robolectric tests that drive each row of the settings screen and check the stored preferences,
 * toasts, dialogs and started intents each row produces. setUp commits password "1590" before
 * every test. openFromVault reaches the screen the way a user does: it types that password on the
 * calculator, takes the MainActivity intent it starts, and clicks the settings row. open() builds
 * the screen directly instead. Refused and accepted cases come from setting up shadow services
 * (accelerometer, fingerprint hardware, keyguard) before a fresh screen is opened. faceDown then
 * sends an accelerometer reading, and the intent it starts shows which face-down action ran.
 * Preferences last for the whole test, so reopening the screen checks what was saved.
 */
package hider.calculator.photovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import calculator.applock.AppLockStore;
import calculator.applock.ApplockSettingActivity;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Every row of the vault's settings page. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Both are reassigned in setUp before each test.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so activities built right after read these values;
        // openFromVault and the password test depend on mpass being "1590".
        prefs.edit().putBoolean("isFirstTime", false).putString("mpass", "1590").commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calculator starts (and joins billing), the password opens the vault, its button the settings. */
    private SettingActivity openFromVault() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        idle();
        // Typing 1, 5, 9, 0 matches mpass, which makes the calculator start MainActivity; the next
        // line consumes that queued intent.
        for (int id : new int[]{R.id.char1, R.id.char5, R.id.char9, R.id.char0})
            calc.findViewById(id).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(calc).getNextStartedActivity()).setup().get();
        click(main, R.id.rlSetting);
        return open(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Checks that the intent targets SettingActivity before building it, then idles so work posted
     * during creation has run.
     */
    private SettingActivity open(Intent intent) {
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private SettingActivity open() {
        return open(new Intent(app, SettingActivity.class));
    }

    /**
     * Consumes the next started intent, asserts its target class and returns it so the caller can
     * build that activity.
     */
    private static Intent next(android.app.Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles first, because a dialog shown from a posted task only becomes the latest one after the
     * looper runs.
     */
    private static AlertDialog latest() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A z value of -9.5 is close to minus gravity, a phone lying screen down. Only listeners
     * registered with the shadow SensorManager receive it, so whether anything starts shows
     * whether the activity was listening.
     */
    private void faceDown() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, -9.5f}).build());
    }

    /**
     * The shadow SensorManager has no accelerometer until one is added. Tests call this before
     * opening the screen, so the new instance finds the sensor when it starts.
     */
    private void addAccelerometer() {
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Wrong old password, then a repeat that does not match, are each refused with a toast and
     * leave "1590" stored; only the third try saves "2468". A new calculator then opens the vault
     * with 2468.
     */
    @Test
    public void changePassword_oldThenNewTwice_calculatorOpensWithNewOne() {
        SettingActivity settings = openFromVault();
        click(settings, R.id.rl_changePassword);
        ChangePasscodeActivity change = Robolectric.buildActivity(ChangePasscodeActivity.class,
                next(settings, ChangePasscodeActivity.class)).setup().get();
        EditText old = change.findViewById(R.id.etChangeOld);
        EditText fresh = change.findViewById(R.id.etChangeNew);
        EditText repeat = change.findViewById(R.id.etChangeRepeat);
        old.setText("1111");
        fresh.setText("2468");
        repeat.setText("2468");
        click(change, R.id.btnChangeSave);
        assertEquals("Old password is wrong", ShadowToast.getTextOfLatestToast());
        old.setText("1590");
        repeat.setText("2469");
        click(change, R.id.btnChangeSave);
        assertEquals("Please reEnter Correct Password", ShadowToast.getTextOfLatestToast());
        assertEquals("1590", prefs.getString("mpass", null));
        repeat.setText("2468");
        click(change, R.id.btnChangeSave);
        assertEquals("2468", prefs.getString("mpass", null));
        assertTrue(change.isFinishing());

        // A fresh calculator reads the updated mpass; typing 2, 4, 6, 8 must start MainActivity.
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        for (int id : new int[]{R.id.char2, R.id.char4, R.id.char6, R.id.char8})
            calc.findViewById(id).performClick();
        next(calc, MainActivity.class);
    }

    @Test
    public void switchesAreKept_faceDownRefusedWithoutAccelerometer() {
        SettingActivity settings = open();
        click(settings, R.id.rlEqual);
        click(settings, R.id.rlNightMode);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.viewNightMode).getVisibility());
        // No accelerometer is registered yet, so the face-down switch is refused, stays unchecked
        // and faceDown stays false.
        click(settings, R.id.rlFaceDown);
        assertEquals("Accelerometer sensor is not preset to avail this function.", ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.face_btn)).isChecked());
        assertTrue(prefs.getBoolean("needEqual", false));
        assertTrue(prefs.getBoolean("isNightMode", false));
        assertFalse(prefs.getBoolean("faceDown", false));

        // A new instance must show the stored equal and night switches as checked and keep the
        // night-mode overlay visible.
        settings = open();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.equal_btn)).isChecked());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.night_btn)).isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.viewNightMode).getVisibility());
        // Only a screen opened after the sensor is added accepts the face-down switch.
        addAccelerometer();
        settings = open();
        click(settings, R.id.rlFaceDown);
        assertTrue(prefs.getBoolean("faceDown", false));
    }

    /**
     * Three states in turn: no hardware, then hardware but no enrolled fingerprint, then an
     * enrolled fingerprint with a secure keyguard; only the last stores isFinger true.
     */
    @Test
    public void fingerprintSwitchRefusedWithoutHardwareOrFinger_onWithThem() {
        SettingActivity settings = open();
        // The switch itself is disabled, but a click on its row is still handled and gives the
        // hardware toast.
        assertFalse(settings.findViewById(R.id.finger_btn).isEnabled());
        click(settings, R.id.rlFingerMode);
        assertEquals("Suitable FingerPrint hardware not detected in your phone", ShadowToast.getTextOfLatestToast());

        // The system FingerprintManager is shared across the screens opened in this test, so
        // shadow settings made here apply to every later open().
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        settings = open();
        click(settings, R.id.rlFingerMode);
        assertEquals("Please set atLeast one fingerprint on your phone", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("isFinger", false));

        fingerprints.setDefaultFingerprints(1);
        // The fingerprint counts as usable only once the keyguard is also reported secure.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        settings = open();
        click(settings, R.id.rlFingerMode);
        assertTrue(prefs.getBoolean("isFinger", false));
    }

    @Test
    public void faceDownSwitchTurnsTheSensorOnAndOff_stopAndResumeFollowIt() {
        addAccelerometer();
        // The controller is kept so the test can drive pause, stop, start and resume on the same
        // instance.
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        click(screen.get(), R.id.rlFaceDown);
        // While stopped, a face-down event starts nothing, so the sensor listener is unregistered
        // during stop.
        screen.pause().stop();
        faceDown();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        screen.start().resume();
        faceDown();
        // After resume the event starts a HOME intent, the "Close the app" action, which is
        // position 0 and the default when selectedPos is unset.
        assertTrue(shadowOf(screen.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        SettingActivity settings = open();
        // Switching off stores faceDown false and unregisters the listener, so a later event
        // starts nothing.
        click(settings, R.id.rlFaceDown);
        assertFalse(prefs.getBoolean("faceDown", true));
        faceDown();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void faceDownActionWebsite_urlChecked_labelShown_sensorOpensIt() {
        addAccelerometer();
        prefs.edit().putBoolean("faceDown", true).commit();
        SettingActivity settings = open();
        click(settings, R.id.rlFaceDownAction);
        AlertDialog choice = latest();
        // With no selectedPos stored, the action list shows position 0 checked.
        assertEquals(0, choice.getListView().getCheckedItemPosition());
        // Item 2 is the website action, which opens a second dialog whose view is the URL
        // EditText.
        shadowOf(choice).clickOnItem(2);
        AlertDialog website = latest();
        EditText url = (EditText) shadowOf(website).getView();
        url.setText("not a url");
        // An invalid URL gives a toast and the dialog stays open, so the user can correct it.
        website.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
        assertTrue(website.isShowing());
        url.setText("example.com");
        website.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(website.isShowing());
        assertEquals(2, prefs.getInt("selectedPos", 0));
        assertEquals("Open a website: http://example.com", text(settings, R.id.tvFDAction));

        settings = open();
        assertEquals("Open a website: http://example.com", text(settings, R.id.tvFDAction));
        // The reopened screen restores the label and, on a face-down event, starts ACTION_VIEW
        // with the saved URL.
        faceDown();
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com", view.getDataString());
    }

    @Test
    public void faceDownActionAnotherApp_fromLaunchableApps_thenCloseApp() {
        addAccelerometer();
        prefs.edit().putBoolean("faceDown", true).commit();
        SettingActivity settings = open();
        click(settings, R.id.rlFaceDownAction);
        // Item 1 opens a dialog listing launchable apps; this app comes first, so picking position
        // 0 stores its package name and its "Calculator" label.
        shadowOf(latest()).clickOnItem(1);
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.lvApp);
        ApplicationInfo first = (ApplicationInfo) apps.getAdapter().getItem(0);
        assertEquals(app.getPackageName(), first.packageName);
        apps.performItemClick(null, 0, 0);
        assertEquals(app.getPackageName(), prefs.getString("Package_Name", null));
        assertEquals("Open another app: Calculator", text(settings, R.id.tvFDAction));

        settings = open();
        faceDown();
        // The other app is started through the application context, so the intent is read from the
        // application's shadow, not the activity's.
        assertEquals(CalculatorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Reopening the choice shows position 1 checked; choosing 0 stores 0 and restores the
        // "Close the app" label.
        click(settings, R.id.rlFaceDownAction);
        AlertDialog choice = latest();
        assertEquals(1, choice.getListView().getCheckedItemPosition());
        shadowOf(choice).clickOnItem(0);
        assertEquals(0, prefs.getInt("selectedPos", -1));
        assertEquals("Close the app", text(settings, R.id.tvFDAction));
    }

    @Test
    public void intervalHintRecoveryAndRateRows() {
        prefs.edit().putString("seq_question", "First pet?").commit();
        SettingActivity settings = open();
        // Before any choice the interval label reads "2 sec"; picking item 3 stores 8 and updates
        // the label.
        assertEquals("2 sec", text(settings, R.id.tvIntervalTime));
        click(settings, R.id.rl_interval);
        shadowOf(latest()).clickOnItem(3);
        assertEquals(8, prefs.getInt("interval", 0));
        assertEquals("8 sec", text(settings, R.id.tvIntervalTime));

        click(settings, R.id.rlHint);
        // The hint dialog shows the stored seq_question as its message.
        assertEquals("First pet?", shadowOf(latest()).getMessage().toString());

        click(settings, R.id.rl_recovery);
        AlertDialog recovery = latest();
        ((EditText) shadowOf(recovery).getView()).setText("me@example.com");
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles after the positive button so any posted save has run before regEmail is read; a
        // fresh screen then shows the address in textView5.
        idle();
        assertEquals("me@example.com", prefs.getString("regEmail", null));
        assertEquals("me@example.com", text(open(), R.id.textView5));

        click(settings, R.id.rl_rateApp);
        // The rate row opens the Play Store details page for this package.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void uninstallProtectionLocksInstaller_appLockSettingsOpens() {
        SettingActivity settings = open();
        click(settings, R.id.rl_uninstall_protection);
        UninstallProtectionActivity protect = Robolectric.buildActivity(UninstallProtectionActivity.class,
                next(settings, UninstallProtectionActivity.class)).setup().get();
        String installer = "com.google.android.packageinstaller";
        // Each click on the row flips uninstallProtection and adds the installer package to, or
        // removes it from, the AppLockStore's locked packages.
        click(protect, R.id.rlUninstallRow);
        assertTrue(prefs.getBoolean("uninstallProtection", false));
        assertTrue(new AppLockStore(app).getLockedPackages().contains(installer));
        click(protect, R.id.rlUninstallRow);
        assertFalse(prefs.getBoolean("uninstallProtection", true));
        assertFalse(new AppLockStore(app).getLockedPackages().contains(installer));

        click(settings, R.id.btnApplocksettings);
        next(settings, ApplockSettingActivity.class);
    }

    @Test
    public void removeAdsStaysUnpaidAndSaysSo_rowOnlyWhileUnpaid() {
        // Opened through the calculator, which starts billing. Unpaid, the row is visible;
        // clicking it ends in the failure toast and leaves hideAd false.
        SettingActivity settings = openFromVault();
        assertFalse(prefs.getBoolean("hideAd", true));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlAdFree).getVisibility());
        click(settings, R.id.rlAdFree);
        assertEquals("Purchase could not be completed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("hideAd", true));

        // With the product marked purchased, opening the screen sets hideAd and hides the row.
        // finally clears the flag, so later tests start unpaid.
        BillingProcessor.setPurchased(app.getString(R.string.prod_id), true);
        try {
            settings = open();
            assertTrue(prefs.getBoolean("hideAd", false));
            assertEquals(View.GONE, settings.findViewById(R.id.rlAdFree).getVisibility());
        } finally {
            BillingProcessor.setPurchased(app.getString(R.string.prod_id), false);
        }
    }
}
