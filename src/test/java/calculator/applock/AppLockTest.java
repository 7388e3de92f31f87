/*
 * Robolectric tests that drive the app lock from end to end: the lock list, the polling lock
 * service, the accessibility service, the Wi-Fi and Bluetooth receiver, and the PIN, pattern and
 * reset screens. setUp gives the fake device two launchable packages, and helpers play the device
 * by posting foreground usage events, advancing the main looper, popping started activities,
 * drawing patterns and typing PINs. A typical test stores a lock, starts a service, brings a
 * package to the front, idles long enough for the service to react, then drives the lock screen it
 * started. The tests share static lock state in MyAppLockService and WindowChangeDetectingService,
 * and tearDown clears it.
 */
package calculator.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import calculator.applist.AppItem;
import com.keystore.stub.AndroidKeyStoreProvider;
import calculator.applist.AppListAdapter;
import hider.calculator.photovault.R;
import hider.calculator.photovault.ResetActivity;
import hider.calculator.photovault.WifiBluetoothReceiver;
import secret.applock.lockpattern.LockPatternActivity;
import secret.applock.lockpattern.LockPatternView;

/** The app lock list, its services and the PIN and pattern lock screens. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    Application app;
    SharedPreferences prefs;
    /**
     * Timestamp of the last fake usage event, which front() advances by 10 ms per call so every
     * event sorts after the one before.
     */
    long eventTime;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests choose behaviour by writing keys such as "password", "isPattern" and
        // "startApplock" to these default preferences, and assert on keys the code under test
        // writes there.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // No intruder photo: the camera belongs to AppLockExtrasTest.
        prefs.edit().putBoolean("isSelfie", false).apply();
        // Starting 30 s in the past keeps the 10 ms steps from front() behind the real clock for
        // up to 3000 calls.
        eventTime = System.currentTimeMillis() - 30000;
        // These two become rows 4 and 5 of the lock list, and "Locked" is the label the lock
        // screens show.
        installApp("com.locked", "Locked");
        installApp("com.other", "Other");
    }

    @After
    public void tearDown() {
        // These statics can outlive a test, so clearing them keeps one test's locked list or
        // current package from leaking into the next.
        MyAppLockService.lockedApps = null;
        MyAppLockService.lockedPackage = null;
        WindowChangeDetectingService.lockedApps = null;
        WindowChangeDetectingService.lockedPackage = null;
    }

    /**
     * Registers a package with a label and a launcher activity, so it counts as a launchable app
     * for the list and for the lock screens' title lookup.
     */
    void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is what the package manager returns as the label, which is the
        // "Locked" text asserted on the PIN and pattern screens.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // An activity with an ACTION_MAIN and CATEGORY_LAUNCHER filter is what makes the package
        // show up in launcher queries.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Plays the device: pkg comes to the front. */
    void front(String pkg) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The service only learns the front package from these events, so each call needs a
        // following idle() (300 ms in these tests) before the reaction is checked.
        shadowOf(usm).addEvent(pkg, eventTime += 10, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    void idle(long ms) {
        // Moves the fake clock forward and runs every main-thread task that falls due in that
        // window, including delayed polling posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Intent nextActivity() {
        // Pops the oldest started activity and returns null when none is queued, which the tests
        // use to prove that no lock screen opened.
        return shadowOf(app).getNextStartedActivity();
    }

    void assertScreen(Class<?> screen, Intent intent) {
        // Compares class names only, so it works for service intents as well as activity intents.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Drags a finger over the given dots of the pattern view (0 to 8, row by row). */
    static void draw(LockPatternView view, boolean lift, int... cells) {
        // The grid is a centred square of side min(width, height), with cell c in column c % 3 and
        // row c / 3. For example, in a 300 by 400 view the size is 100 and the vertical offset is
        // 50, so cell 5 lands at x = 250, y = 200.
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (view.getWidth() - 3 * size) / 2 + (cells[i] % 3 + 0.5f) * size;
            float y = (view.getHeight() - 3 * size) / 2 + (cells[i] / 3 + 0.5f) * size;
            // Only the first point is a DOWN and the rest are MOVEs, all at the same event time,
            // with no points between the dots.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            // With lift false the finger stays down, so the path is still being drawn when
            // pathPixel renders the view.
            if (lift && i == cells.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    LockPatternActivity patternScreen(Intent intent) {
        // setup() runs the activity through resume and makes it visible, so the pattern view has
        // the non-zero size that draw() depends on.
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
    }

    LockPatternView patternView(Activity activity) {
        return (LockPatternView) activity.findViewById(R.id.lp_pattern);
    }

    String message(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lp_message)).getText().toString();
    }

    Intent lockIntent(String action) {
        return new Intent(action, null, app, LockPatternActivity.class);
    }

    void lockApp(String pkg) {
        // A state of 1 is what these tests use to mark a package as locked.
        new AppLockStore(app).setLockState(pkg, 1);
    }

    ServiceController<MyAppLockService> startLockService() {
        // The flag has to be set before the service starts, because with it off the service does
        // not lock (see startAndStopBroadcastsControlTheService).
        prefs.edit().putBoolean("startApplock", true).apply();
        ServiceController<MyAppLockService> service = Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        // Runs the tasks the service posted at start that are already due, such as its first
        // check.
        idle(0);
        return service;
    }

    AppLockActivity pinScreen(Intent intent) {
        // The icon and label are not set when setup() returns.
        ActivityController<AppLockActivity> controller = Robolectric.buildActivity(AppLockActivity.class, intent).setup();
        // The icon and label load off the UI thread: wait for that before running what it posts.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits at most 500 × 10 ms = 5 s for the AsyncTask pool to have no active or queued work,
        // then idle(100) delivers the results those tasks posted to the main thread.
        for (int i = 0; i < 500 && pool.getActiveCount() + pool.getQueue().size() > 0; i++)
            LockSupport.parkNanos(10_000_000);
        idle(100);
        return controller.get();
    }

    void typePin(Activity activity, String pin) {
        // Indexed by digit, so c - '0' maps '7' to keys[7]. Any non-digit character would fall
        // outside the array.
        int[] keys = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9};
        for (char c : pin.toCharArray())
            activity.findViewById(keys[c - '0']).performClick();
    }

    // The first visit to the list asks for a pattern; a cancelled creation closes the list.
    @Test
    public void firstVisitCreatesPatternAndCancelClosesList() {
        // No "passSet" preference has been written yet, so this first list starts the
        // pattern-creation screen.
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        Intent create = nextActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());

        LockPatternActivity screen = patternScreen(create);
        // The first drawing is the new pattern and the second confirms it. The pattern is saved as
        // the cell indices in drawing order, here "0125".
        draw(patternView(screen), true, 0, 1, 2, 5);
        draw(patternView(screen), true, 0, 1, 2, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("0125", prefs.getString(LockPatternActivity.PREF_PATTERN, null));
        // Returning RESULT_OK to the list records the lock type as pattern and leaves "passSet"
        // false, and the list stays open.
        shadowOf(list).receiveResult(create, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isPattern", false));
        assertFalse(prefs.getBoolean("passSet", true));
        assertFalse(list.isFinishing());

        prefs.edit().putBoolean("passSet", true).apply();
        ListApplicationActivity second = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        // Whatever the second list starts, returning RESULT_CANCELED to it makes the list finish.
        shadowOf(second).receiveResult(nextActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(second.isFinishing());
    }

    // The creation rules: fewer than 4 dots and a different second drawing are refused.
    @Test
    public void patternCreationRefusesShortAndDifferentDrawings() {
        LockPatternActivity screen = patternScreen(lockIntent(LockPatternActivity.ACTION_CREATE_PATTERN));
        // Three dots fall below the four-dot minimum, and nothing counts as a first drawing.
        draw(patternView(screen), true, 0, 1, 2);
        assertTrue(message(screen).startsWith("Connect at least 4 dots"));
        draw(patternView(screen), true, 0, 4, 8, 7);
        // 0-4-8-6 differs from 0-4-8-7 only in its last dot, and that is enough to be refused.
        draw(patternView(screen), true, 0, 4, 8, 6);
        assertTrue(message(screen).startsWith("Patterns did not match"));
        // After a mismatch the next drawing is a new first one, not a confirmation.
        draw(patternView(screen), true, 0, 4, 8, 7);
        assertFalse(screen.isFinishing());
        assertNull(prefs.getString(LockPatternActivity.PREF_PATTERN, null));
        // The second drawing of the same four dots confirms the pattern, which saves it and
        // finishes the screen.
        draw(patternView(screen), true, 0, 4, 8, 7);
        assertTrue(screen.isFinishing());
        assertEquals("0487", prefs.getString(LockPatternActivity.PREF_PATTERN, null));

        LockPatternActivity cancelled = patternScreen(lockIntent(LockPatternActivity.ACTION_CREATE_PATTERN));
        // The cancel button ends creation with RESULT_CANCELED and saves nothing.
        cancelled.findViewById(R.id.lp_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    // Rows 1 and 2 are Wi-Fi and Bluetooth, then the apps; a tap toggles the lock, and
    // leaving the list starts locking when something is locked and stops it when nothing is.
    @Test
    public void listTogglesLocksAndStartsOrStopsLockingOnLeave() throws Exception {
        prefs.edit().putBoolean("passSet", false).apply();
        ActivityController<ListApplicationActivity> controller = Robolectric.buildActivity(ListApplicationActivity.class).setup();
        AppListAdapter adapter = ListApplicationActivity.appAdapter;
        File background = new File(app.getFilesDir(), "lock_bg.jpg");
        // The rows and the background file are produced off the main thread, so this loop sleeps
        // and idles for up to 100 × 20 ms = 2 s until six rows and the file exist.
        for (int i = 0; i < 100 && (adapter.getCount() < 6 || !background.exists()); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // The list seeds the lock screen's default background.
        assertTrue(background.exists());
        // Only rows 1, 2, 4 and 5 are checked. Rows 1 and 2 are the radios under fixed
        // pseudo-package names.
        assertEquals("com.wifi", ((AppItem) adapter.getItem(1)).packageName);
        assertEquals("com.bt", ((AppItem) adapter.getItem(2)).packageName);
        assertEquals("com.locked", ((AppItem) adapter.getItem(4)).packageName);
        assertEquals("com.other", ((AppItem) adapter.getItem(5)).packageName);
        assertEquals(View.GONE, controller.get().findViewById(R.id.textView2).getVisibility());

        ListView list = (ListView) controller.get().findViewById(R.id.listView1);
        // A row built with a null convertView. The same view object is passed to the clicks, so
        // its icon shows the toggled state at 262.
        View wifiRow = adapter.getView(1, null, list);
        list.performItemClick(wifiRow, 1, 1);
        list.performItemClick(adapter.getView(4, null, list), 4, 4);
        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        ImageView lockIcon = (ImageView) wifiRow.findViewById(R.id.applist_item_image);
        assertEquals(R.drawable.app_lock, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());
        assertTrue(prefs.getBoolean("wifiLock", false));
        // Compared as TreeSets so the order the store returns does not matter. Toggling Wi-Fi
        // stores "com.wifi" alongside the app.
        assertEquals(new TreeSet<>(Arrays.asList("com.locked", "com.wifi")), new TreeSet<>(new AppLockStore(app).getLockedPackages()));

        // Pausing is leaving the list: with something locked it turns on "startApplock", starts
        // MyAppLockService and broadcasts the start action.
        controller.pause();
        assertTrue(prefs.getBoolean("startApplock", false));
        assertScreen(MyAppLockService.class, shadowOf(app).getNextStartedService());
        assertEquals(AppLockUtils.START_SERVICE_ACTION, lastBroadcast());

        controller.resume();
        // A second tap on each row unlocks it again, so nothing is locked and the next pause stops
        // locking.
        list.performItemClick(wifiRow, 1, 1);
        list.performItemClick(adapter.getView(4, null, list), 4, 4);
        assertEquals(R.drawable.app_unlock, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());
        assertFalse(prefs.getBoolean("wifiLock", true));
        controller.pause();
        assertFalse(prefs.getBoolean("startApplock", true));
        assertEquals(AppLockUtils.STOP_SERVICE_ACTION, lastBroadcast());
        // A fresh list shows the stored states.
        assertFalse(((AppItem) new AppListAdapter(app).getItem(1)).locked);
    }

    /**
     * Broadcasts are kept in send order, so the last one is the most recent. This fails with an
     * exception if nothing was sent.
     */
    String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    // The service goes foreground under HelperService's id, starts HelperService and
    // shows the PIN screen for a locked app in front.
    @Test
    public void serviceLocksForegroundAppWithPinScreen() {
        lockApp("com.locked");
        // An unlocked app is in front when the service starts, so no lock screen may appear at
        // 297.
        front("com.other");
        ServiceController<MyAppLockService> service = startLockService();
        // The foreground notification id must equal this exact literal.
        assertEquals(0x00abcd32, shadowOf(service.get()).getLastForegroundNotificationId());
        assertScreen(HelperService.class, shadowOf(app).getNextStartedService());
        assertNull(nextActivity());

        front("com.locked");
        // Gives the service 300 ms of fake time to poll and see the new front package.
        idle(300);
        Intent lock = nextActivity();
        assertScreen(AppLockActivity.class, lock);
        assertEquals("com.locked", MyAppLockService.lockedPackage);
        // Still in front: not asked twice.
        idle(1000);
        // A full second more with the locked app still in front starts no second lock screen.
        assertNull(nextActivity());
        service.destroy();
        // Destroying the service clears its static locked list.
        assertNull(MyAppLockService.lockedApps);
    }

    // With "isPattern" the pattern screen in lock mode comes instead, with a forgot intent.
    @Test
    public void serviceOpensPatternScreenWhenPatternIsTheLockType() {
        prefs.edit().putBoolean("isPattern", true).putBoolean("stealthMode", true).apply();
        lockApp("com.locked");
        // Stealth mode is on, so the lock intent must carry isStealthMode and the reset
        // PendingIntent along with the package name.
        front("com.locked");
        startLockService();
        idle(300);
        Intent lock = nextActivity();
        assertEquals(LockPatternActivity.LOCK_ACTION, lock.getAction());
        assertEquals("com.locked", lock.getStringExtra("packName"));
        assertTrue(lock.getBooleanExtra("isStealthMode", false));
        assertTrue(lock.getParcelableExtra(LockPatternActivity.EXTRA_RESET_INTENT) instanceof PendingIntent);
    }

    // Relock rules: an unlocked app stays open until it leaves ("immediately", the default) or,
    // with "immediately" off, until the screen turns off.
    @Test
    public void unlockedAppIsLockedAgainWhenItLeavesOrAtScreenOff() {
        lockApp("com.locked");
        front("com.locked");
        startLockService();
        idle(300);
        assertScreen(AppLockActivity.class, nextActivity());
        // Removing the current package from the static list is what a successful unlock does (see
        // 419), so the app stays open while it remains in front.
        MyAppLockService.lockedApps.remove(MyAppLockService.lockedPackage);
        idle(600);
        assertNull(nextActivity());
        front("com.other");
        idle(300);
        // With "immediately" at its default, leaving and coming back restores the lock, so a new
        // lock screen opens.
        front("com.locked");
        idle(300);
        assertScreen(AppLockActivity.class, nextActivity());

        prefs.edit().putBoolean("immediately", false).apply();
        // With "immediately" off, the unlock survives a switch away and back, and only the
        // screen-off broadcast at 351 locks again.
        MyAppLockService.lockedApps.remove("com.locked");
        front("com.other");
        idle(300);
        front("com.locked");
        idle(300);
        assertNull(nextActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(300);
        assertScreen(AppLockActivity.class, nextActivity());
    }

    // START re-reads the stored choices and watches; STOP stops the service; "startApplock" off
    // (a freeze) keeps it from locking.
    @Test
    public void startAndStopBroadcastsControlTheService() {
        ServiceController<MyAppLockService> service = startLockService();
        // The lock is stored after the service started, so its in-memory list does not have it and
        // nothing opens until START makes it re-read.
        lockApp("com.other");
        front("com.other");
        idle(300);
        assertNull(nextActivity());
        app.sendBroadcast(new Intent(AppLockUtils.START_SERVICE_ACTION));
        idle(300);
        assertScreen(AppLockActivity.class, nextActivity());

        // With "startApplock" off, even a START broadcast and a stored lock on the front app open
        // nothing for 600 ms.
        prefs.edit().putBoolean("startApplock", false).apply();
        front("com.locked");
        lockApp("com.locked");
        app.sendBroadcast(new Intent(AppLockUtils.START_SERVICE_ACTION));
        idle(600);
        assertNull(nextActivity());
        // STOP makes the service stop itself, which the shadow reports through isStoppedBySelf.
        app.sendBroadcast(new Intent(AppLockUtils.STOP_SERVICE_ACTION));
        idle(0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // "instaLock" locks a newly installed app; an update or the switch off leaves apps alone.
    @Test
    public void newAppIsLockedOnlyWithInstaLock() {
        startLockService();
        // Sent while "instaLock" is still off, so com.first is never locked.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.first")));
        idle(0);
        prefs.edit().putBoolean("instaLock", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.second")));
        // EXTRA_REPLACING marks an update, which is skipped even with "instaLock" on.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.updated"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        idle(0);
        // Both the stored list and the service's static list must contain exactly "com.second".
        assertEquals(Arrays.asList("com.second"), new AppLockStore(app).getLockedPackages());
        assertEquals(Arrays.asList("com.second"), MyAppLockService.lockedApps);
    }

    // The passcode set by SetAppPwdActivity unlocks the app on the PIN screen.
    @Test
    public void passcodeFromSetupUnlocksTheApp() {
        SetAppPwdActivity setup = Robolectric.buildActivity(SetAppPwdActivity.class).setup().get();
        TextView input = (TextView) setup.findViewById(R.id.sap_input);
        // Too short, then a repeat that differs: nothing is saved.
        for (String code : new String[]{"12", "1234", "4321", "1234", "1234"}) {
            assertFalse(prefs.contains("password"));
            input.setText(code);
            setup.findViewById(R.id.sap_ok).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals("1234", prefs.getString("password", null));

        // Sets the statics as the service would after locking com.locked.
        MyAppLockService.lockedApps = new ArrayList<>(Arrays.asList("com.locked"));
        MyAppLockService.lockedPackage = "com.locked";
        AppLockActivity lock = pinScreen(new Intent(app, AppLockActivity.class));
        // The label comes from installApp's nonLocalizedLabel, loaded by the background task that
        // pinScreen waits for.
        assertEquals("Locked", ((TextView) lock.findViewById(R.id.lock_textView1)).getText().toString());
        // The app's icon, set as the icon view's background, is not covered by an image of its own.
        ImageView icon = (ImageView) lock.findViewById(R.id.iv_appicon);
        assertNotNull(icon.getBackground());
        assertNull(icon.getDrawable());
        // The correct code finishes the screen and removes the package from the service's list.
        typePin(lock, "1234");
        assertTrue(lock.isFinishing());
        assertTrue(MyAppLockService.lockedApps.isEmpty());
    }

    // A wrong passcode shakes and clears the dots and keeps the app locked; delete drops a digit.
    @Test
    public void wrongPasscodeClearsDotsAndKeepsLock() {
        prefs.edit().putString("password", "1234").apply();
        MyAppLockService.lockedApps = new ArrayList<>(Arrays.asList("com.locked"));
        MyAppLockService.lockedPackage = "com.locked";
        AppLockActivity lock = pinScreen(new Intent(app, AppLockActivity.class));
        ToggleButton dot1 = (ToggleButton) lock.findViewById(R.id.imageView1);
        // After four wrong digits the dots stay checked for a moment, then are cleared within 2 s
        // while the lock remains.
        typePin(lock, "1235");
        assertTrue(dot1.isChecked());
        idle(2000);
        assertFalse(dot1.isChecked());
        assertFalse(lock.isFinishing());
        assertEquals(Arrays.asList("com.locked"), MyAppLockService.lockedApps);
        // Delete removes the trailing 5, so the digits entered overall are 1, 2, 3, 4, which
        // unlocks.
        typePin(lock, "125");
        lock.findViewById(R.id.rDelete).performClick();
        typePin(lock, "34");
        assertTrue(lock.isFinishing());
    }

    // Forgot opens ResetActivity ("isFromReset"); its right answer sets a new passcode.
    @Test
    public void forgotPasscodeResetsThroughSecurityQuestion() {
        prefs.edit().putString("password", "1234").putString("seq_question", "Pet?").putString("seq_answer", "Rex").apply();
        // The "wifiLock" extra makes this a radio lock screen, which still offers the forgot
        // button.
        AppLockActivity lock = pinScreen(new Intent(app, AppLockActivity.class).putExtra("wifiLock", true));
        lock.findViewById(R.id.rForget).performClick();
        Intent reset = nextActivity();
        assertScreen(ResetActivity.class, reset);
        assertTrue(reset.getBooleanExtra("isFromReset", false));

        ResetActivity screen = Robolectric.buildActivity(ResetActivity.class, reset).setup().get();
        ((TextView) screen.findViewById(R.id.etResetAnswer)).setText("rex");
        screen.findViewById(R.id.btnResetCheck).performClick();
        ((TextView) screen.findViewById(R.id.etResetNew)).setText("9876");
        ((TextView) screen.findViewById(R.id.etResetRepeat)).setText("9876");
        // The new passcode and its repeat match, so saving replaces "1234" with "9876".
        screen.findViewById(R.id.btnResetSave).performClick();
        assertEquals("9876", prefs.getString("password", null));
    }

    // Fingerprint on with a secure lock screen but no fingerprint enrolled: the PIN screen says so
    // and still unlocks.
    @Test
    public void fingerprintWithNoneEnrolledLeavesPinScreen() {
        AndroidKeyStoreProvider.install();
        // Hardware is present, the keyguard is secure and the permission is granted, but no
        // fingerprint is enrolled, so the screen only shows a toast and the PIN still works.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        prefs.edit().putBoolean("isFinger", true).putString("password", "1234").apply();
        MyAppLockService.lockedApps = new ArrayList<>(Arrays.asList("com.locked"));
        MyAppLockService.lockedPackage = "com.locked";
        AppLockActivity lock = pinScreen(new Intent(app, AppLockActivity.class));
        assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast());
        typePin(lock, "1234");
        assertTrue(lock.isFinishing());
    }

    // The fake cover hides only after a swipe long enough across its button.
    @Test
    public void fakeCoverHidesAfterLongSwipe() {
        prefs.edit().putBoolean("isFakeCover", true).apply();
        MyAppLockService.lockedPackage = "com.locked";
        AppLockActivity lock = pinScreen(new Intent(app, AppLockActivity.class));
        View button = lock.findViewById(R.id.button1);
        // The cover is the button's grandparent, and its text names the locked app's label.
        View cover = (View) button.getParent().getParent();
        assertEquals("Unfortunately, Locked has stopped", ((TextView) cover.findViewById(R.id.textView1)).getText().toString());
        // A 60 px swipe is too short to hide the cover. A swipe across the button's full width
        // hides it.
        swipe(button, 60);
        assertEquals(View.VISIBLE, cover.getVisibility());
        swipe(button, button.getWidth());
        assertEquals(View.GONE, cover.getVisibility());
    }

    /**
     * Sends only a DOWN at x = 0 and an UP at the given distance, both at y = 10, with no MOVE
     * events in between.
     */
    static void swipe(View view, float distance) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, distance, 10, 0));
    }

    // Compare returns RESULT_OK only on the saved pattern.
    @Test
    public void comparePatternAcceptsOnlyTheSavedOne() {
        prefs.edit().putString(LockPatternActivity.PREF_PATTERN, "0125").apply();
        LockPatternActivity screen = patternScreen(lockIntent(LockPatternActivity.ACTION_COMPARE_PATTERN));
        // Dot 4 in place of dot 5 is refused with a message, and the screen stays open.
        draw(patternView(screen), true, 0, 1, 2, 4);
        assertEquals("Wrong pattern, try again", message(screen));
        assertFalse(screen.isFinishing());
        draw(patternView(screen), true, 0, 1, 2, 5);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    // Lock mode unlocks the app or the radio as the PIN screen does; forgot sends its intent.
    @Test
    public void patternLockScreenUnlocksAndForgotSendsResetIntent() {
        prefs.edit().putString(LockPatternActivity.PREF_PATTERN, "0125").apply();
        MyAppLockService.lockedApps = new ArrayList<>(Arrays.asList("com.locked"));
        MyAppLockService.lockedPackage = "com.locked";
        Intent reset = new Intent(app, ResetActivity.class).putExtra("isFromReset", true);
        LockPatternActivity screen = patternScreen(lockIntent(LockPatternActivity.LOCK_ACTION).putExtra("packName", "com.locked")
                .putExtra(LockPatternActivity.EXTRA_RESET_INTENT, PendingIntent.getActivity(app, 1, reset, 0)));
        assertEquals("Locked", ((TextView) screen.findViewById(R.id.lp_title)).getText().toString());
        // The same four dots in reverse order are refused, so the order of the dots matters.
        draw(patternView(screen), true, 2, 1, 0, 5);
        assertFalse(screen.isFinishing());
        // Forgot sends the reset PendingIntent, which starts ResetActivity, and the lock screen
        // stays open.
        screen.findViewById(R.id.lp_forgot).performClick();
        assertScreen(ResetActivity.class, nextActivity());
        draw(patternView(screen), true, 0, 1, 2, 5);
        assertTrue(screen.isFinishing());
        assertTrue(MyAppLockService.lockedApps.isEmpty());

        // Bluetooth is off before its lock screen opens, so the correct pattern has something to
        // turn back on.
        BluetoothAdapter.getDefaultAdapter().disable();
        LockPatternActivity bt = patternScreen(lockIntent(LockPatternActivity.LOCK_ACTION).putExtra("packName", "com.bt").putExtra("btLock", true));
        // The Bluetooth lock screen hides the forgot button when no reset intent is given.
        assertEquals(View.GONE, bt.findViewById(R.id.lp_forgot).getVisibility());
        draw(patternView(bt), true, 0, 1, 2, 5);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Unlocking Bluetooth also resets "btDisabled" to false.
        assertFalse(prefs.getBoolean("btDisabled", true));
    }

    // Stealth mode draws no path while the finger moves; the normal mode does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void stealthModeHidesTheDrawnPath() {
        // NATIVE graphics mode really rasterizes the canvas, so pixel values can be compared.
        // Pixel 0 is fully transparent.
        assertNotEquals(0, pathPixel(false));
        assertEquals(0, pathPixel(true));
    }

    int pathPixel(boolean stealth) {
        LockPatternActivity screen = patternScreen(lockIntent(LockPatternActivity.ACTION_COMPARE_PATTERN).putExtra("isStealthMode", stealth));
        LockPatternView view = patternView(screen);
        // The finger stays down on dots 0 and 1, so the path between them is still on screen.
        draw(view, false, 0, 1);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Halfway between dots 0 and 1, where only the path is drawn.
        float size = view.getWidth() / 3f;
        return bitmap.getPixel((int) size, (int) (size / 2));
    }

    // A locked radio switched on is switched off and its lock screen opens; the right code
    // turns it back on.
    @Test
    public void lockedWifiIsTurnedOffUntilTheRightCode() {
        prefs.edit().putBoolean("wifiLock", true).putString("password", "1234").apply();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The receiver reacts to the ENABLED state by switching Wi-Fi off at once and opening the
        // lock screen within a second.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle(0);
        assertFalse(wifi.isWifiEnabled());
        idle(1000);
        Intent lock = nextActivity();
        assertScreen(AppLockActivity.class, lock);
        assertTrue(lock.getBooleanExtra("wifiLock", false));

        // The correct code on the screen the receiver started turns Wi-Fi back on.
        typePin(pinScreen(lock), "1234");
        assertTrue(wifi.isWifiEnabled());
        // Unlocked: switching on again goes through until Wi-Fi is switched off.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle(1000);
        assertTrue(wifi.isWifiEnabled());
        assertNull(nextActivity());
        // The DISABLED state sets "wifiDisabled", which ends the unlocked state.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle(0);
        assertTrue(prefs.getBoolean("wifiDisabled", false));
    }

    @Test
    public void lockedBluetoothOpensPatternScreenWhenPatternIsTheLockType() {
        prefs.edit().putBoolean("btLock", true).putBoolean("isPattern", true).apply();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The receiver is called directly with TURNING_ON, switches the adapter off and, with
        // "isPattern" set, opens the pattern lock for "com.bt".
        new WifiBluetoothReceiver().onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        assertFalse(adapter.isEnabled());
        idle(1000);
        Intent lock = nextActivity();
        assertEquals(LockPatternActivity.LOCK_ACTION, lock.getAction());
        assertEquals("com.bt", lock.getStringExtra("packName"));
        assertTrue(lock.getBooleanExtra("btLock", false));
    }

    // Window changes lock apps too, and the lock screen clears them from this service.
    @Test
    public void accessibilityServiceLocksFromWindowChanges() {
        prefs.edit().putBoolean("startApplock", true).putString("password", "1234").apply();
        lockApp("com.locked");
        WindowChangeDetectingService service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        // Called by hand because buildService does not connect an accessibility service.
        service.onServiceConnected();
        // A Toast window from a locked package starts no lock screen. Only an activity window
        // does.
        service.onAccessibilityEvent(window("com.locked", "android.widget.Toast"));
        assertNull(nextActivity());
        service.onAccessibilityEvent(window("com.locked", "com.locked.Main"));
        Intent lock = nextActivity();
        assertScreen(AppLockActivity.class, lock);
        // The lock intent carries "fromAccess", and the accessibility service's own statics record
        // the locked package.
        assertTrue(lock.getBooleanExtra("fromAccess", false));
        assertEquals("com.locked", WindowChangeDetectingService.lockedPackage);

        typePin(pinScreen(lock), "1234");
        // Unlocking clears the accessibility service's list, and leaving for com.other then coming
        // back locks again.
        assertTrue(WindowChangeDetectingService.lockedApps.isEmpty());
        service.onAccessibilityEvent(window("com.other", "com.other.Main"));
        service.onAccessibilityEvent(window("com.locked", "com.locked.Main"));
        assertScreen(AppLockActivity.class, nextActivity());
    }

    static AccessibilityEvent window(String pkg, String cls) {
        // Builds a window-state-changed event with the package and class name that the
        // accessibility service reads.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }
}
