/*
 * Robolectric tests that drive the app-lock screens through their views, dialogs and activity
 * results, then check SharedPreferences, scheduled alarms, started services and broadcasts, and
 * files under the app's files directory. Each test gets the default preferences of a fresh
 * application. BackgroundListLoader.serverUrl points at an unused local port unless startServer
 * replaces it with a local HTTP server serving stubs/bgserver/images. Work that finishes off the
 * main thread is awaited by waitFor, which repeatedly idles the main looper. tearDown stops that
 * server and resets the static URL and MyAppLockService.lockedPackage so no test sees another's
 * state.
 */
package calculator.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.online.backgrounds.BackgroundDownloader;
import com.online.backgrounds.BackgroundListLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import bgserver.BackgroundServer;
import hider.calculator.photovault.AlarmReciever;
import hider.calculator.photovault.AppIntruderActivity;
import hider.calculator.photovault.CoverActivity;
import hider.calculator.photovault.CoverTrialActivity;
import hider.calculator.photovault.CropBgActivity;
import hider.calculator.photovault.ExpandIntruderActivity;
import hider.calculator.photovault.IntruderPhotoRemover;
import hider.calculator.photovault.MainActivity;
import hider.calculator.photovault.R;
import secret.applock.lockpattern.LockPatternActivity;

/** App lock settings, intruder photos, fake cover and lock backgrounds. */
@RunWith(RobolectricTestRunner.class)
public class AppLockExtrasTest {

    Application app;
    SharedPreferences prefs;
    /**
     * Only set by startServer; tearDown stops it when it is present.
     */
    HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Nothing listens here: the online list fails unless a test starts the stand-in.
        BackgroundListLoader.serverUrl = "http://127.0.0.1:" + freePort() + "/";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        if (server != null)
            server.stop(0);
        // Static fields survive between tests in the same JVM, so they are cleared here rather
        // than left to the next setUp.
        BackgroundListLoader.serverUrl = null;
        MyAppLockService.lockedPackage = null;
    }

    // ---- lock type ----

    @Test
    public void lockTypeSwitchesOnlyOnSuccess() {
        // setup() runs the activity through create, start and resume; with isPattern unset the
        // screen shows the passcode type.
        ApplockSettingActivity a = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        TextView type = a.findViewById(R.id.textView6);
        assertEquals("Passcode", type.getText().toString());

        Intent create = chooseLockType(a, 0);
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        // A cancelled pattern creation must leave both the stored flag and the label unchanged.
        shadowOf(a).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("isPattern", false));
        assertEquals("Passcode", type.getText().toString());
        // Any RESULT_OK, even with an empty Intent, is enough to switch the lock type.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent());
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", type.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llPattern).getVisibility());

        Intent passcode = chooseLockType(a, 1);
        assertEquals(SetAppPwdActivity.class.getName(), passcode.getComponent().getClassName());
        // Cancelling the passcode screen keeps the pattern type chosen above.
        shadowOf(a).receiveResult(passcode, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.getBoolean("isPattern", false));
        shadowOf(a).receiveResult(passcode, Activity.RESULT_OK, new Intent());
        assertFalse(prefs.getBoolean("isPattern", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llPasscode).getVisibility());

        // Change pattern compares the old one first, then creates the new one.
        a.findViewById(R.id.rl_changePattern).performClick();
        Intent compare = shadowOf(a).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.getAction());
        shadowOf(a).receiveResult(compare, Activity.RESULT_OK, new Intent());
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, shadowOf(a).getNextStartedActivity().getAction());
    }

    /**
     * Opens the lock-type dialog, clicks row which, and returns the Intent the activity started in
     * response.
     */
    private Intent chooseLockType(ApplockSettingActivity a, int which) {
        a.findViewById(R.id.rl_LockType).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return shadowOf(a).getNextStartedActivity();
    }

    // ---- freeze ----

    @Test
    public void freezeSetsAlarmAndReceiverEndsIt() {
        // startApplock is set first so the test can see the freeze turning it off and the alarm
        // turning it back on.
        prefs.edit().putBoolean("startApplock", true).apply();
        ApplockSettingActivity a = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Row 1 is the one-hour freeze, by the hours table in the next test.
        freeze(a, 1);
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertFalse(prefs.getBoolean("startApplock", true));
        assertTrue(broadcastSent(AppLockUtils.STOP_SERVICE_ACTION));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);

        // The alarm goes off: AlarmReciever ends the freeze and starts locking again.
        alarms.fireAlarm(alarm);
        // Runs the work the receiver posted to the main looper before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        assertEquals(MyAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(broadcastSent(AppLockUtils.START_SERVICE_ACTION));

        // "Enable App Lock" cancels a pending freeze at once.
        freeze(a, 2);
        // The alarm fired above was consumed, so the three-hour freeze leaves exactly one pending
        // alarm for row 0 to cancel.
        assertEquals(1, alarms.getScheduledAlarms().size());
        freeze(a, 0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
    }

    @Test
    public void freezeTimesFollowTheChosenRow() {
        ApplockSettingActivity a = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Indexed by dialog row; row 0 is "Enable App Lock", which sets no alarm, so the loop
        // starts at 1. Row 3, for example, expects a delay of 6 * 3,600,000 = 21,600,000 ms,
        // within one minute.
        int[] hours = {0, 1, 3, 6, 9, 12};
        for (int row = 1; row < hours.length; row++) {
            // Taken before the click so the measured delay does not include the time the click
            // took.
            long before = System.currentTimeMillis();
            freeze(a, row);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
            // A single scheduled alarm after each row shows that a new freeze replaces the
            // previous alarm instead of adding one.
            assertEquals(1, alarms.getScheduledAlarms().size());
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            long delay = alarm.getTriggerAtMs() - before;
            assertTrue("row " + row, Math.abs(delay - hours[row] * AlarmManager.INTERVAL_HOUR) < 60000);
            // "hh:mm aa" is a 12-hour time with an AM/PM marker, so a trigger at 15:05 must be
            // stored and shown as "03:05 PM".
            String until = new SimpleDateFormat("hh:mm aa").format(new Date(alarm.getTriggerAtMs()));
            assertEquals(until, prefs.getString("frozenTime", null));
            assertEquals("Disabled until " + until, ((TextView) a.findViewById(R.id.tvFreezeTime)).getText().toString());
        }
        // A reopened settings screen still shows the freeze.
        ApplockSettingActivity again = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        // Only the prefix is checked, since the time depends on when the test runs.
        assertTrue(((TextView) again.findViewById(R.id.tvFreezeTime)).getText().toString().startsWith("Disabled until "));

        // With accessibility on, the receiver ends the freeze but leaves locking to that service.
        prefs.edit().putBoolean("isAccess", true).apply();
        while (shadowOf(app).getNextStartedService() != null) ;
        // The receiver is called directly here instead of firing a scheduled alarm.
        new AlarmReciever().onReceive(app, new Intent(app, AlarmReciever.class));
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsRowsAreKept() {
        ApplockSettingActivity a = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        // Each row is clicked once; sound starts true and becomes false, while the other four
        // start false and become true.
        for (int row : new int[]{R.id.rlSound, R.id.rlVib, R.id.rl_stealth, R.id.rlLockNew, R.id.rlUninstallProtection})
            a.findViewById(row).performClick();
        assertFalse(prefs.getBoolean("sound_flag_app", true));
        assertTrue(prefs.getBoolean("vib_flag_app", false));
        assertTrue(prefs.getBoolean("stealthMode", false));
        assertTrue(prefs.getBoolean("instaLock", false));
        assertTrue(prefs.getBoolean("uninstallProtection", false));
        // Turning on uninstall protection adds the system package installer to the stored locked
        // packages.
        assertTrue(new AppLockStore(app).getLockedPackages().contains("com.google.android.packageinstaller"));

        a.findViewById(R.id.rlRelock).performClick();
        // Row 1 of the relock dialog selects relocking after the screen turns off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(prefs.getBoolean("immediately", true));
        assertEquals("After screen turns off", ((TextView) a.findViewById(R.id.tvImmediately)).getText().toString());

        a.findViewById(R.id.rlAccess).performClick();
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // The label still asks to turn the service on, since opening the settings screen does not
        // enable it.
        assertEquals("Turn on Accessibility Service", ((TextView) a.findViewById(R.id.tvAccessibility)).getText().toString());

        // A reopened screen shows what was kept.
        ApplockSettingActivity again = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.vib_btn)).isChecked());
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.uninstall_btn)).isChecked());
    }

    /**
     * Opens the freeze dialog, picks a row, then idles the main looper so posted work has run
     * before the caller checks state.
     */
    private void freeze(ApplockSettingActivity a, int row) {
        a.findViewById(R.id.rlFreeze).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every broadcast sent by the application so far, not only the most recent one.
     */
    private boolean broadcastSent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                return true;
        return false;
    }

    // ---- intruder photos ----

    @Test
    public void wrongPasscodeTakesIntruderPhotoShownInList() throws Exception {
        prefs.edit().putString("password", "1234").apply();
        // Registers camera 0 so the lock screen has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // With the app's own package locked, the intruder record carries this app's name, checked
        // against photo[2] below.
        MyAppLockService.lockedPackage = app.getPackageName();
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        // Four presses of one key give a code of four equal digits, which cannot equal 1234.
        for (int i = 0; i < 4; i++)
            lock.findViewById(R.id.r9).performClick();
        // Advances the main looper clock by two seconds so delayed work after the wrong code runs;
        // the camera must be open after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(lock.camera);
        // Reports a successful autofocus on the shadow camera; the stored photo is only expected
        // after this call.
        shadowOf(lock.camera).invokeAutoFocusCallback(true, lock.camera);
        final IntruderPhotoRemover store = new IntruderPhotoRemover(app);
        waitFor(() -> store.getPhotos().size() == 1);
        // By the later assertions the record holds the file path at 0, the time at 1 and the app
        // name at 2.
        String[] photo = store.getPhotos().get(0);
        assertTrue(new File(photo[0]).exists());
        assertEquals(app.getString(R.string.app_name), photo[2]);
        assertTrue(prefs.getBoolean("isNew", false));

        // The vault then opens the intruder list by itself.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("showHinttNew", false).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // Skips every other started activity; next ends up null if the intruder list was never
        // started, which the check below catches.
        while ((next = shadowOf(main).getNextStartedActivity()) != null
                && !AppIntruderActivity.class.getName().equals(next.getComponent().getClassName())) ;
        assertNotNull(next);
        AppIntruderActivity list = Robolectric.buildActivity(AppIntruderActivity.class, next).setup().get();
        // Opening the list clears the isNew flag that the capture had set.
        assertFalse(prefs.getBoolean("isNew", true));
        ListView lv = list.findViewById(R.id.intruderList);
        assertEquals(1, lv.getAdapter().getCount());
        // Passing a null convertView makes the adapter build a new row to inspect.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(photo[2], ((TextView) row.findViewById(R.id.tvIntruderApp)).getText().toString());
        shadowOf(lv).performItemClick(0);
        Intent expand = shadowOf(list).getNextStartedActivity();
        assertEquals(ExpandIntruderActivity.class.getName(), expand.getComponent().getClassName());
        assertEquals(photo[0], expand.getStringExtra("path"));
        assertEquals(photo[1], expand.getStringExtra("time"));
        assertEquals(0, expand.getIntExtra("pos", -1));
    }

    @Test
    public void expandedIntruderPhotoIsSavedToVaultAndDeleted() throws Exception {
        File dir = new File(app.getFilesDir(), "selfieVault");
        dir.mkdirs();
        // The two photos differ by a day in their names, and the list is expected to show the
        // newer one first.
        File older = writePng(new File(dir, "2020-01-01 10_00_00.jpg"));
        File newer = writePng(new File(dir, "2020-01-02 10_00_00.jpg"));
        IntruderPhotoRemover store = new IntruderPhotoRemover(app);
        // Records are added through the store's save method with path, time and app name.
        store.save(older.getPath(), "2020-01-01 10_00_00", "Mail");
        store.save(newer.getPath(), "2020-01-02 10_00_00", "Chat");
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs.edit().putBoolean("showHinttNew", false).apply();
        // MainActivity is built so MainActivity.instance exists when the photo is saved to the
        // vault, as the check further down expects.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AppIntruderActivity list = Robolectric.buildActivity(AppIntruderActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.intruderList);
        // Row 0 is the newer photo, as the extras checked next show.
        shadowOf(lv).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(newer.getPath(), intent.getStringExtra("path"));
        assertEquals("Chat", intent.getStringExtra("appName"));
        ExpandIntruderActivity expand = Robolectric.buildActivity(ExpandIntruderActivity.class, intent).setup().get();

        shadowOf(expand).clickMenuItem(R.id.action_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        // The saved copy keeps the photo's file name inside the vault's IntruderSelfie folder.
        assertTrue(new File(app.getFilesDir(), "locker1762/IntruderSelfie/" + newer.getName()).exists());
        assertEquals(main, MainActivity.instance);
        // The vault's item list is expected to hold the IntruderSelfie folder as its first entry
        // after the save.
        assertEquals("IntruderSelfie", MainActivity.items.get(0).displayName);

        shadowOf(expand).clickMenuItem(R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        assertFalse(newer.exists());
        assertTrue(expand.isFinishing());
        // The list adapter and the store both drop the deleted record, leaving only the older
        // photo.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(1, store.getPhotos().size());
        assertEquals(older.getPath(), store.getPhotos().get(0)[0]);

        // With the list screen gone (the process was recreated), a delete still ends cleanly.
        AppIntruderActivity.instance = null;
        // Reuses the earlier Intent with the older photo's path as the one to delete.
        ExpandIntruderActivity alone = Robolectric.buildActivity(ExpandIntruderActivity.class, intent.putExtra("path", older.getPath())).setup().get();
        shadowOf(alone).clickMenuItem(R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        assertFalse(older.exists());
        assertTrue(alone.isFinishing());
    }

    // ---- fake cover ----

    @Test
    public void fakeCoverEnabledOnlyAfterTrialSwipe() {
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        cover.findViewById(R.id.flIcon1).performClick();
        Intent trialIntent = shadowOf(cover).getNextStartedActivity();
        assertEquals(CoverTrialActivity.class.getName(), trialIntent.getComponent().getClassName());
        // A cancelled trial leaves the fake cover off.
        shadowOf(cover).receiveResult(trialIntent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("isFakeCover", false));

        CoverTrialActivity trial = Robolectric.buildActivity(CoverTrialActivity.class, trialIntent).setup().get();
        View button = trial.findViewById(R.id.button1);
        // A 10 px swipe is too short to finish the trial screen, while 400 px is long enough.
        swipe(button, 10);
        assertFalse(trial.isFinishing());
        swipe(button, 400);
        assertTrue(trial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trial).getResultCode());

        // The trial's result is delivered to the cover screen by hand with receiveResult.
        shadowOf(cover).receiveResult(trialIntent, Activity.RESULT_OK, new Intent());
        assertTrue(prefs.getBoolean("isFakeCover", false));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.ivTick1).getVisibility());

        // The lock screen now shows the "has stopped" cover.
        MyAppLockService.lockedPackage = app.getPackageName();
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        // The message is found by its text, since the test does not look it up by view id.
        TextView stopped = findCoverText(lock);
        assertEquals("Unfortunately, " + app.getString(R.string.app_name) + " has stopped", stopped.getText().toString());

        // Choosing the first icon turns the fake cover off again.
        cover.findViewById(R.id.flIcon0).performClick();
        assertFalse(prefs.getBoolean("isFakeCover", true));
    }

    private TextView findCoverText(AppLockActivity lock) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case, so
        // a part of the full message is enough.
        lock.getWindow().getDecorView().findViewsWithText(found, "has stopped", View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    /**
     * Sends only a down and an up event, 100 ms apart, with the up event dx pixels to the right.
     */
    private void swipe(View v, int dx) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5 + dx, 5, 0));
    }

    // ---- lock backgrounds ----

    @Test
    public void assetTapWritesLockBackground() throws Exception {
        File bg = new File(app.getFilesDir(), "lock_bg.jpg");
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        // The lock screen's theme icon starts the backgrounds screen; its Intent is reused to
        // build that screen.
        lock.findViewById(R.id.rlThemeIcon).performClick();
        Intent fromLock = shadowOf(lock).getNextStartedActivity();
        BackGroundsActivity a = Robolectric.buildActivity(BackGroundsActivity.class, fromLock).setup().get();
        // The first item comes from the bg folder in the app's assets.
        assertEquals("file:///android_asset/bg/wallpaper1.jpg", a.items.get(0).path);
        shadowOf((GridView) a.findViewById(R.id.gridView1)).performItemClick(0);
        // The background is written before the screen finishes, so waiting for isFinishing also
        // waits for the file.
        waitFor(a::isFinishing);
        assertTrue(bg.length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void galleryImageIsCroppedIntoLockBackground() throws Exception {
        File picked = writePng(new File(app.getFilesDir(), "picked.png"));
        BackGroundsActivity a = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
        a.findViewById(R.id.rlBtnGallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The gallery result is delivered as a file Uri, and the crop screen is expected to get
        // its plain path.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(picked.getPath(), crop.getStringExtra("path"));

        // Save tapped while the image still decodes is ignored.
        ArrayList<Runnable> decoding = new ArrayList<>();
        // The executor stores each AsyncTask body instead of running it, so the image decode stays
        // pending while save is tapped.
        ShadowPausedAsyncTask.overrideExecutor(decoding::add);
        CropBgActivity c = Robolectric.buildActivity(CropBgActivity.class, crop).setup().get();
        shadowOf(c).clickMenuItem(R.id.action_save);
        assertFalse(c.isFinishing());
        // The default executor is restored before the stored decode runs, so later tasks run
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the pending decode; its result reaches the activity only when waitFor idles the
        // main looper.
        decoding.get(0).run();
        // The crop view is added over the layout once the image has loaded.
        waitFor(() -> ((android.view.ViewGroup) c.findViewById(android.R.id.content)).getChildCount() == 2);
        shadowOf(c).clickMenuItem(R.id.action_save);
        waitFor(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertTrue(new File(app.getFilesDir(), "lock_bg.jpg").length() > 0);
        // Delivering the crop result back to the backgrounds screen makes it finish.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void onlineBackgroundDownloadsThenApplies() throws Exception {
        // The server is started before the activity so its online list request reaches it.
        startServer();
        BackGroundsActivity a = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
        // Online items are appended after every asset image; the served folder offers two, blue
        // and orange.
        int local = assetCount();
        waitFor(() -> a.items.size() == local + 2);
        int pos = local;
        // An online item starts undownloaded, with its remote URL as the path.
        assertFalse(a.items.get(pos).downloaded);
        assertTrue(a.items.get(pos).path.endsWith("/applock/blue.png"));

        GridView grid = a.findViewById(R.id.gridView1);
        shadowOf(grid).performItemClick(pos);
        // A second item tapped before the first download ends gets its own file.
        shadowOf(grid).performItemClick(pos + 1);
        // Downloads are stored in the BackGround folder under the last part of their URL.
        File saved = new File(app.getFilesDir(), "BackGround/blue.png");
        waitFor(() -> a.items.get(pos).downloaded && a.items.get(pos + 1).downloaded);
        assertEquals(saved.getAbsolutePath(), a.items.get(pos).path);
        assertEquals(new File(app.getFilesDir(), "BackGround/orange.png").getAbsolutePath(), a.items.get(pos + 1).path);
        // The saved file must match the served file byte for byte.
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(new File("stubs/bgserver/images/applock/blue.png").toPath()),
                java.nio.file.Files.readAllBytes(saved.toPath())));
        // Downloading alone does not apply the background.
        assertFalse(new File(app.getFilesDir(), "lock_bg.jpg").exists());

        // A second tap on the now downloaded item applies it and closes the screen.
        shadowOf(grid).performItemClick(pos);
        waitFor(a::isFinishing);
        assertTrue(new File(app.getFilesDir(), "lock_bg.jpg").length() > 0);
    }

    @Test
    public void serverDownLeavesLocalItems() throws Exception {
        // A file already in the BackGround folder is listed as one more local item after the
        // assets.
        File saved = writePng(new File(app.getFilesDir(), "BackGround/mine.png"));
        BackGroundsActivity a = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
        int local = assetCount() + 1;
        // Nothing here signals that the failed request has finished, so the test idles for about a
        // second in total and then checks that the list has not grown.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(local, a.items.size());
        assertEquals(saved.getAbsolutePath(), a.items.get(local - 1).path);
        assertEquals(local, ((GridView) a.findViewById(R.id.gridView1)).getAdapter().getCount());
    }

    @Test
    public void onlineListSkipsSavedFiles() throws Exception {
        startServer();
        // With blue.png already saved, only orange.png should be added from the online list.
        writePng(new File(app.getFilesDir(), "BackGround/blue.png"));
        BackGroundsActivity a = Robolectric.buildActivity(BackGroundsActivity.class).setup().get();
        int local = assetCount() + 1;
        waitFor(() -> a.items.size() > local);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(local + 1, a.items.size());
        // The saved file is listed as the last local item, already marked downloaded.
        assertTrue(a.items.get(local - 1).downloaded);
        assertTrue(a.items.get(local).path.endsWith("/applock/orange.png"));
    }

    @Test
    public void downloadIsNamedAfterTheUrlAndFailureLeavesNoFile() throws Exception {
        startServer();
        // Index 0 records success and index 1 records failure.
        final boolean[] result = new boolean[2];
        BackgroundDownloader.DownloadListener listener = new BackgroundDownloader.DownloadListener() {
            public void onDownloaded() { result[0] = true; }
            public void onDownloadFailed() { result[1] = true; }
        };
        new BackgroundDownloader(app, listener).download(BackgroundListLoader.serverUrl + "applock/orange.png");
        waitFor(() -> result[0]);
        assertTrue(new File(app.getFilesDir(), "BackGround/orange.png").length() > 0);

        // The server has no missing.png, so the download fails and must leave no file behind.
        new BackgroundDownloader(app, listener).download(BackgroundListLoader.serverUrl + "applock/missing.png");
        waitFor(() -> result[1]);
        assertFalse(new File(app.getFilesDir(), "BackGround/missing.png").exists());
    }

    // ---- helpers ----

    private void startServer() throws Exception {
        int port = freePort();
        // Serves the files under stubs/bgserver/images on the chosen port.
        server = BackgroundServer.start(new File("stubs/bgserver/images"), port);
        BackgroundListLoader.serverUrl = "http://127.0.0.1:" + port + "/";
    }

    private int assetCount() throws Exception {
        // Counts the files in the assets bg folder, matching the number of local items the
        // backgrounds screen lists.
        return app.getAssets().list("bg").length;
    }

    private static int freePort() {
        // Port 0 makes the system choose a free port; try-with-resources closes the socket, so the
        // port can be used right after.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static File writePng(File f) throws Exception {
        f.getParentFile().mkdirs();
        // A 50 by 80 bitmap in one colour gives a real image for the code to decode; PNG is
        // lossless, so the quality value 100 does not change the output.
        Bitmap bm = Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds of 25 ms, about five seconds of sleeping, idling the main looper each
        // round so results posted from other threads are delivered.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // instead of passing silently.
        assertTrue("timed out", done.call());
    }
}
