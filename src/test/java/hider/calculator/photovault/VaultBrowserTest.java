/*
 * Robolectric tests that drive the vault browser (MainActivity) and the screens it starts: the
 * note editor, the move screen, and the folder-chooser, progress and prompt dialogs. setUp points
 * the static AppPaths fields at a vault folder inside the app's files directory and a restore
 * folder on external storage. Each test then writes real files there and opens a fresh screen.
 * Loading, deleting and restoring finish on other threads, so the helpers alternate between
 * draining the main looper and sleeping until a condition holds. The static MainActivity.items
 * list and the AppPaths fields are shared by every screen the tests create, so assertions read
 * whatever screen loaded last.
 */
package hider.calculator.photovault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import calculator.applock.AppLockUtils;

import com.vault.paths.AppPaths;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;


/** The vault browser, opened as the calculator opens it after the password. */
@RunWith(RobolectricTestRunner.class)
public class VaultBrowserTest {
    /**
     * Reset by setUp before each test, so no test sees another's application, preferences or
     * folders.
     */
    Application app;
    SharedPreferences prefs;
    /**
     * locker is the vault's top folder; restore is the folder outside the vault that restored
     * items are copied into.
     */
    File locker, restore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so each screen under test already holds the
        // storage permission when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // What CalculatorActivity sets (and the first run creates) before it opens the vault.
        AppLockUtils.typeface = Typeface.createFromAsset(app.getAssets(), "tf.ttf");
        DialogUtils.createAppFolders(app);
        // Points the vault at a folder under the app's private files directory; rootPath starts
        // equal to it and later follows whichever folder the browser has open.
        AppPaths.lockerPath = app.getFilesDir() + "/locker1762";
        AppPaths.rootPath = AppPaths.lockerPath;
        // The restore folder is external storage plus the app's name string; the restore test
        // expects it as the first choice in the folder list.
        AppPaths.restorePath = Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.app_name);
        locker = new File(AppPaths.lockerPath);
        restore = new File(AppPaths.restorePath);
        // The first-visit hint has its own test.
        prefs.edit().putBoolean("showHinttNew", false).apply();
    }

    /**
     * Runs only the main-looper tasks that are already due; it does not move the looper's clock,
     * so delayed posts stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times with a 20 ms sleep between tries, about five seconds in all, draining
     * the main looper each round so that results posted from background threads get applied. It
     * idles and checks once more at the end, so a timeout fails the assertion instead of hanging
     * the test.
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Moves the main looper's clock forward by ms and runs the posts that fall due; the tests use
     * 1000 and 2000 for dialogs and toasts that appear after a delay.
     */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Makes the parent folders first, so a nested name such as "Docs/inner.txt" also creates the
     * folder that becomes a row. Any existing file of that name is overwritten.
     */
    static File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * Finished once the empty-state text is hidden, or shows anything other than the loading
     * message, for example the add-files hint of an empty vault.
     */
    static void waitLoaded(MainActivity main) {
        waitFor(() -> main.emptyText.getVisibility() == View.GONE
                || !"Loading data...".equals(main.emptyText.getText().toString()));
    }

    MainActivity open() {
        // Each call builds a new screen that reloads from disk; earlier screens are not destroyed.
        return open(Robolectric.buildActivity(MainActivity.class));
    }

    MainActivity open(ActivityController<MainActivity> c) {
        // setup() runs create, start and resume; the rows then load in the background, which is
        // why it waits before returning.
        MainActivity main = c.setup().get();
        waitLoaded(main);
        return main;
    }

    /** The display names of the rows, in order. */
    static List<String> rows() {
        List<String> names = new ArrayList<>();
        // Reads the static list, so the names belong to whichever screen loaded most recently.
        for (FileItem item : MainActivity.items) names.add(item.displayName);
        return names;
    }

    static String toast() {
        // Returns the latest toast of the whole test, so an action that shows no toast leaves an
        // earlier message in place.
        return ShadowToast.getTextOfLatestToast();
    }

    static void click(Activity a, int id) {
        // Idles after the click so that any work the click handler posts to the main thread runs
        // before the caller asserts.
        a.findViewById(id).performClick();
        idle();
    }

    static void clickRow(ListView list, int pos) {
        // Passes a null view and uses the position as the row id; these tests only need the
        // position.
        list.performItemClick(null, pos, pos);
        idle();
    }

    static void toggleRow(MainActivity main, int pos) {
        // The child index matches the adapter position because every test's rows fit on the screen
        // with row 0 at the top. No idle follows, so the caller decides when queued work runs.
        View row = (main.isGrid ? main.gridView : main.listView).getChildAt(pos);
        row.findViewById(R.id.toggleButton1).performClick();
    }

    /**
     * Depth-first search that returns the first EditText found under v, or null if there is none.
     */
    static EditText editIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editIn(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Presses a dialog's button once it is laid out inside the dialog at its label's full width (native graphics). */
    static void press(Dialog d, int id) {
        // Idles first so the dialog has been laid out and the widths read below are real.
        idle();
        ViewGroup button = d.findViewById(id);
        View label = button.getChildAt(0);
        // Compares the width the label was given with the width it needs unconstrained, so a
        // clipped label fails the test.
        int shown = label.getWidth();
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(shown >= label.getMeasuredWidth());
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The button must lie horizontally entirely inside the dialog's window.
        assertTrue(at[0] >= 0 && at[0] + button.getWidth() <= d.getWindow().getDecorView().getWidth());
        button.performClick();
    }

    /**
     * Opens the create-folder dialog from its button, types the name and presses create. On a
     * refused name the dialog stays open, and the next call opens another one.
     */
    void createFolder(MainActivity main, String name) {
        click(main, R.id.fabcreatefolder);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText(name);
        press(d, R.id.rlCreate);
        idle();
    }

    ViewNoteActivity note(Intent intent) {
        // Runs the note screen through create, start and resume with the given intent.
        return Robolectric.buildActivity(ViewNoteActivity.class, intent).setup().get();
    }

    // ---- List or grid, kept; the empty vault's hint ----

    @Test
    public void listAndGridStyleIsKeptAndEmptyVaultShowsHint() throws Exception {
        MainActivity main = open();
        // A vault with nothing in it shows the add-files hint and keeps the list view visible.
        assertEquals(View.VISIBLE, main.emptyText.getVisibility());
        assertEquals(app.getString(R.string.add_files_string), main.emptyText.getText().toString());
        assertEquals(View.VISIBLE, main.listView.getVisibility());

        // Created on disk after the first screen loaded; only the newly opened screen picks them
        // up.
        new File(locker, "Trips").mkdir();
        file(locker, "list.txt", "x");
        main = open();
        assertEquals(View.GONE, main.emptyText.getVisibility());
        TextView name = main.listView.getChildAt(0).findViewById(R.id.textView1);
        // Either name may come first here; the order is tested separately.
        assertTrue(Arrays.asList("Trips", "list.txt").contains(name.getText().toString()));

        click(main, R.id.grid_style);
        assertEquals(View.VISIBLE, main.gridView.getVisibility());
        assertEquals(View.GONE, main.listView.getVisibility());
        // The grid or list choice is stored under "isGrid" and read again by the next screen
        // opened.
        assertTrue(prefs.getBoolean("isGrid", false));

        main = open();
        assertEquals(View.VISIBLE, main.gridView.getVisibility());
        // One folder and one file give two cells.
        assertEquals(2, main.gridView.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_style).getVisibility());
        // The title ends left of the style button that shows.
        assertTrue(main.findViewById(R.id.header).findViewById(R.id.textView1).getRight() <= main.findViewById(R.id.list_style).getLeft());
        click(main, R.id.list_style);
        assertFalse(prefs.getBoolean("isGrid", true));
        assertEquals(View.VISIBLE, main.listView.getVisibility());
        // Started in grid style, the list still takes a long press into selection mode.
        main.listView.getOnItemLongClickListener().onItemLongClick(main.listView, null, 0, 0);
        assertTrue(main.inSelectionMode);
    }

    // ---- Create folder, open it, back up, Back twice at the root ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createFolderCapitalisesAndRefusesEmptyOrExistingNames() {
        MainActivity main = open();
        // Typed in lower case, the folder is created and listed as "Photos".
        createFolder(main, "photos");
        assertTrue(new File(locker, "Photos").isDirectory());
        waitLoaded(main);
        assertEquals(Arrays.asList("Photos"), rows());

        // The same name again is refused with a toast, and the dialog stays showing so the name
        // can be changed.
        createFolder(main, "photos");
        assertEquals("Error!! Directory already exists.", toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A name of spaces only counts as empty; the final file count proves nothing new was
        // created.
        createFolder(main, "   ");
        assertEquals("Please Enter Folder Name", toast());
        assertEquals(1, locker.list().length);
    }

    @Test
    public void openFolderGoBackUpAndBackTwiceAtRootReturnsToCalculator() throws Exception {
        // The nested file makes "Docs" the single row, a folder.
        file(locker, "Docs/inner.txt", "x");
        MainActivity main = open();
        clickRow(main.listView, 0);
        waitLoaded(main);
        // Opening a folder moves rootPath to it, and only that folder's contents are listed.
        assertEquals(new File(locker, "Docs").getAbsolutePath(), AppPaths.rootPath);
        assertEquals(Arrays.asList("inner.txt"), rows());
        // The app-lock button is hidden once the browser is below the vault's top folder.
        assertEquals(View.GONE, main.applockButton.getVisibility());

        main.onBackPressed();
        // Going up reloads in the background, so it waits until both the path and the rows are
        // back at the top.
        waitFor(() -> AppPaths.rootPath.equals(locker.getAbsolutePath()) && rows().equals(Arrays.asList("Docs")));

        // At the top folder the first Back only shows a toast. The second finishes the browser and
        // starts the calculator screen.
        main.onBackPressed();
        assertEquals("back twice to exit", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(CalculatorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- Sort popup ----

    @Test
    public void sortPopupReordersRowsAndKeepsTheChoice() throws Exception {
        new File(locker, "F1").mkdir();
        new File(locker, "F2").mkdir();
        file(locker, "a.txt", "a");
        file(locker, "b.txt", "b");
        MainActivity main = open();
        List<String> start = rows();
        // By default both folders come before both files.
        assertTrue(new File(locker, start.get(0)).isDirectory());
        assertTrue(new File(locker, start.get(1)).isDirectory());

        click(main, R.id.rlSort);
        ((RadioButton) main.sortPopup.getContentView().findViewById(R.id.radioFiles)).performClick();
        assertEquals(start.subList(2, 4), rows().subList(0, 2));
        assertEquals(start.subList(0, 2), rows().subList(2, 4));
        assertFalse(prefs.getBoolean("foldersFirst", true));

        click(main, R.id.rlSort);
        ((RadioButton) main.sortPopup.getContentView().findViewById(R.id.radioNew)).performClick();
        // Newest first reverses the starting list; files stay ahead of folders because the
        // previous choice is still in force.
        List<String> newFirst = Arrays.asList(start.get(3), start.get(2), start.get(1), start.get(0));
        assertEquals(newFirst, rows());
        assertTrue(prefs.getBoolean("isNewFirst", false));

        // A new screen reads both stored choices and shows the same order.
        open();
        assertEquals(newFirst, rows());
    }

    // ---- Notes ----

    @Test
    public void newNoteIsSavedAndRenamedEmptyIsRefusedCancelDeletes() throws Exception {
        MainActivity main = open();
        click(main, R.id.fabcreatefile);
        // The new-note button starts the editor for a result, with "isnew" set and the path of a
        // stamped file in the open folder.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("isnew", false));
        File stamped = new File(intent.getStringExtra("filePath"));
        assertEquals(locker, stamped.getParentFile());

        ViewNoteActivity n = note(intent);
        // The stamped file exists on disk once the editor is set up.
        assertTrue(stamped.exists());
        click(n, R.id.rlBtnSave);
        // Saving with no text is refused and the editor stays open.
        assertEquals("Can not create empty notes", toast());
        assertFalse(n.isFinishing());

        ((EditText) n.findViewById(R.id.etText)).setText("Shopping list");
        click(n, R.id.rlBtnSave);
        assertTrue(n.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(n).getResultCode());
        // Saving renames: the stamped file is gone and the text sits in a file named after its
        // first eight characters, "Shopping" from "Shopping list".
        assertFalse(stamped.exists());
        assertEquals("Shopping list", new String(Files.readAllBytes(new File(locker, "Shopping.txt").toPath())));
        // Handing the result back makes the browser reload its rows.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitLoaded(main);
        assertEquals(Arrays.asList("Shopping.txt"), rows());

        click(main, R.id.fabcreatefile);
        Intent second = shadowOf(main).getNextStartedActivityForResult().intent;
        n = note(second);
        click(n, R.id.rlBtnCancel);
        // Cancel deletes the stamped file, so only the saved note is left in the vault.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(n).getResultCode());
        assertFalse(new File(second.getStringExtra("filePath")).exists());
        assertEquals(1, locker.list().length);
    }

    @Test
    public void existingNoteOpensFromItsRowAndIsEdited() throws Exception {
        file(locker, "Todo.txt", "call mum\nbuy milk");
        MainActivity main = open();
        clickRow(main.listView, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ViewNoteActivity.class.getName(), intent.getComponent().getClassName());
        ViewNoteActivity n = note(intent);
        EditText text = n.findViewById(R.id.etText);
        // The loaded text has a newline after each line, including the last, which the file itself
        // does not end with.
        assertEquals("call mum\nbuy milk\n", text.getText().toString());

        text.setText("Holiday plans");
        click(n, R.id.rlBtnSave);
        assertFalse(new File(locker, "Todo.txt").exists());
        // The first eight characters of "Holiday plans" are "Holiday " with the space, which gives
        // the name "Holiday .txt"; the old file is removed.
        assertEquals("Holiday plans", new String(Files.readAllBytes(new File(locker, "Holiday .txt").toPath())));
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitLoaded(main);
        assertEquals(Arrays.asList("Holiday .txt"), rows());
    }

    // ---- Selection mode: delete, move, restore ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectionDeleteRemovesTheCheckedRows() throws Exception {
        // The folder is not empty, so deleting it must remove its contents as well.
        file(locker, "Album/p.png", "p");
        file(locker, "keep.txt", "k");
        MainActivity main = open();
        int album = rows().indexOf("Album");
        // A long press on the folder enters selection mode with that row checked.
        main.listView.getOnItemLongClickListener().onItemLongClick(main.listView, null, album, album);
        idle();
        assertTrue(main.inSelectionMode);
        // In selection mode the rows show their check toggle.
        assertEquals(View.VISIBLE, main.listView.getChildAt(0).findViewById(R.id.toggleButton1).getVisibility());

        toggleRow(main, album);                 // unchecks it: nothing selected
        click(main, R.id.rlDelete);
        // Confirming with nothing checked only shows a toast.
        press(ShadowDialog.getLatestDialog(), R.id.rlConfirm);
        assertEquals("No items selected to delete", toast());

        toggleRow(main, album);
        click(main, R.id.rlDelete);
        press(ShadowDialog.getLatestDialog(), R.id.rlConfirm);
        // While the task runs, the list and its adapter agree on the rows (else a layout throws).
        for (int i = 0; i < 250 && new File(locker, "Album").exists(); i++) Thread.sleep(20);
        // The extra pause gives the background task time to finish while the main looper still has
        // not been drained.
        Thread.sleep(200);
        assertEquals(main.listView.getCount(), main.listView.getAdapter().getCount());
        // Selection mode ends once the task's result is handled on the main thread.
        waitFor(() -> !main.inSelectionMode);
        assertFalse(new File(locker, "Album").exists());
        assertTrue(new File(locker, "keep.txt").exists());
        assertEquals(Arrays.asList("keep.txt"), rows());
    }

    @Test
    public void moveSendsSelectedFilesIntoTheFolderPickedInMoveScreen() throws Exception {
        new File(locker, "Dest").mkdir();
        file(locker, "a.txt", "a");
        MainActivity main = open();
        // Without selection mode, Move only shows a toast, which is checked after moving the clock
        // forward one second.
        click(main, R.id.rlMove);               // not in selection mode: nothing selected
        later(1000);
        assertEquals("Select atleast one item", toast());

        int a = rows().indexOf("a.txt");
        main.listView.getOnItemLongClickListener().onItemLongClick(main.listView, null, a, a);
        click(main, R.id.rlMove);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The move screen receives the absolute paths of the checked rows under "filePaths".
        assertEquals(Arrays.asList(new File(locker, "a.txt").getAbsolutePath()), intent.getStringArrayListExtra("filePaths"));

        MoveFileActivity move = Robolectric.buildActivity(MoveFileActivity.class, intent).setup().get();
        // The move screen lists the vault's top folder in the background: the folder "Dest" and
        // the file "a.txt".
        waitFor(() -> move.adapter != null && move.adapter.getCount() == 2);
        ListView list = move.findViewById(R.id.listView1);
        // The listing order is not fixed, so it finds the folder's index first.
        int dest = MoveFileActivity.fileEntries.get(0).displayName.equals("Dest") ? 0 : 1;
        clickRow(list, 1 - dest);               // a file is no destination
        assertEquals("Select Directory or Paste here", toast());
        clickRow(list, dest);
        // Opening "Dest" lists its contents, which are none, and the empty-folder text is shown.
        waitFor(() -> move.adapter.getCount() == 0);
        assertEquals(View.VISIBLE, move.findViewById(R.id.textView2).getVisibility());
        // Move puts the files into the folder that is open and returns RESULT_OK.
        click(move, R.id.rlMove);
        assertEquals(Activity.RESULT_OK, shadowOf(move).getResultCode());
        assertTrue(new File(locker, "Dest/a.txt").exists());
        assertFalse(new File(locker, "a.txt").exists());

        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitLoaded(main);
        assertFalse(main.inSelectionMode);
        assertEquals(Arrays.asList("Dest"), rows());

        // Back on a fresh move screen with the same intent cancels without moving anything.
        MoveFileActivity cancelled = Robolectric.buildActivity(MoveFileActivity.class, intent).setup().get();
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // A file of the same name in the target is not replaced: the move fails and says so.
        File b = file(locker, "b.txt", "new");
        file(locker, "Dest/b.txt", "old");
        intent.putExtra("filePaths", new ArrayList<>(Arrays.asList(b.getPath())));
        MoveFileActivity clash = Robolectric.buildActivity(MoveFileActivity.class, intent).setup().get();
        waitFor(() -> clash.adapter != null);
        // Sets the target folder directly instead of clicking through the list.
        clash.currentDir = new File(locker, "Dest").getPath();
        click(clash, R.id.rlMove);
        assertFalse(clash.isFinishing());
        assertEquals("old", new String(Files.readAllBytes(new File(locker, "Dest/b.txt").toPath())));
        assertTrue(b.exists());
    }

    @Test
    public void restoreUnhidesSelectedRowsToTheChosenFolder() throws Exception {
        // The open folder will be "Trip", with one subfolder and two files in it.
        file(locker, "Trip/Day1/x.jpg", "x");
        file(locker, "Trip/y.png", "y");
        file(locker, "Trip/stay.txt", "s");
        MainActivity main = open();
        clickRow(main.listView, 0);
        waitLoaded(main);
        // The long press selects "Day1"; the toggle below adds "y.png", and "stay.txt" stays
        // unchecked.
        main.listView.getOnItemLongClickListener().onItemLongClick(main.listView, null, rows().indexOf("Day1"), 0);
        idle();
        toggleRow(main, rows().indexOf("y.png"));
        click(main, R.id.rlRestore);
        ListView dirs = ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        // The folder chooser offers the restore folder first; picking it starts the restore behind
        // a progress dialog.
        assertEquals(restore.getAbsolutePath(), dirs.getAdapter().getItem(0));
        clickRow(dirs, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.progressBar1));
        waitFor(() -> "Files are restored".equals(toast()));
        // Paths below the open folder are kept below the restore folder.
        assertEquals("x", new String(Files.readAllBytes(new File(restore, "Day1/x.jpg").toPath())));
        assertTrue(new File(restore, "y.png").exists());
        // Restored items leave the vault. Afterwards the progress dialog is closed, selection mode
        // is off and only the unchecked file is listed.
        assertFalse(new File(locker, "Trip/Day1").exists());
        assertFalse(progress.isShowing());
        assertFalse(main.inSelectionMode);
        assertEquals(Arrays.asList("stay.txt"), rows());

        // Selecting the only row and then unchecking it leaves nothing to restore, so picking a
        // folder only shows a toast.
        main.listView.getOnItemLongClickListener().onItemLongClick(main.listView, null, 0, 0);
        idle();
        toggleRow(main, 0);
        click(main, R.id.rlRestore);
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs), 0);
        assertEquals("No items selected to restore", toast());
    }

    // ---- Hint, welcome and rate dialogs ----

    @Test
    public void hintDialogShowsOnFirstVisitAndDontShowAgainIsStored() {
        // With the key removed, the hint is treated as not yet dismissed and appears after the
        // one-second delay.
        prefs.edit().remove("showHinttNew").apply();
        open();
        later(1000);
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        // The negative button stores "showHinttNew" as false and "forgetHintNew" as true.
        hint.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("showHinttNew", true));
        assertTrue(prefs.getBoolean("forgetHintNew", false));

        ShadowDialog.reset();
        // Once dismissed, the hint stays away after the delay, even with the use counter set to
        // 10.
        prefs.edit().putInt("appUse", 10).apply();
        open();
        later(1000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void welcomeAndRateDialogsFollowTheCountersAndStoreChoices() {
        MainActivity main = open();
        // After the first folder is created, a welcome dialog with a text field appears two
        // seconds later.
        createFolder(main, "one");
        later(2000);
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        editIn(welcome.getWindow().getDecorView()).setText("me@example.com");
        // Its positive button stores the typed text under "regEmail"; both counters read 1
        // afterwards.
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("me@example.com", prefs.getString("regEmail", null));
        assertEquals(1, prefs.getInt("addCount", 0));
        assertEquals(1, prefs.getInt("rateCount", 0));

        // With these counter values, the next new folder shows the rate dialog at once, and its
        // negative button stores "neverRate".
        prefs.edit().putInt("rateCount", 5).putInt("addCount", 2).apply();
        ShadowDialog.reset();
        createFolder(main, "two");
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("neverRate", false));
        later(2000);                            // addCount 2: no welcome dialog any more
        assertSame(rate, ShadowDialog.getLatestDialog());

        // Once "neverRate" is stored, another folder brings no prompt; the only dialogs shown are
        // plain ones such as the create-folder dialog.
        prefs.edit().putInt("rateCount", 8).apply();
        ShadowDialog.reset();
        createFolder(main, "three");
        later(2000);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof AlertDialog);
    }

    // ---- Leaving the app; face-down action ----

    void foreground(String pkg) {
        // Records that pkg moved to the foreground just now, in the usage stats that the screens
        // read to see which app is in front.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                        .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    @Test
    public void callOrScreenOffClosesTheVaultScreens() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = open(c);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // During an active call, stopping the browser finishes it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        c.pause().stop();
        waitFor(main::isFinishing);             // one second after onStop

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With this app in front, no call and the screen off, a stopped browser finishes and
        // starts the calculator with CLEAR_TOP.
        foreground(app.getPackageName());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class);
        MainActivity off = open(c2);
        c2.pause().stop();
        waitFor(() -> off.isFinishing() && shadowOf(app).peekNextStartedActivity() != null);
        Intent calc = shadowOf(app).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), calc.getComponent().getClassName());
        assertTrue((calc.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void anotherAppInFrontClosesNoteAndVault() throws Exception {
        MainActivity main = open();
        foreground(app.getPackageName());
        ActivityController<ViewNoteActivity> c = Robolectric.buildActivity(ViewNoteActivity.class,
                new Intent(app, ViewNoteActivity.class).putExtra("filePath", file(locker, "n.txt", "n").getPath()));
        ViewNoteActivity n = c.setup().get();
        ImportActivity.currentActivity = null;  // the import screen was never opened
        // Stopping the note then finishes both the note and the browser.
        foreground("com.other.app");
        c.pause().stop();
        waitFor(() -> n.isFinishing() && main.isFinishing());
    }

    @Test
    public void faceDownRunsTheChosenAction() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so the browser can listen to it.
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        ComponentName other = new ComponentName("com.other.app", "com.other.app.Main");
        // A launchable activity in the other package, so a launch intent for that package can be
        // built.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
        // Face-down is enabled with a package and an address stored; "selectedPos" picks the
        // action below.
        prefs.edit().putBoolean("faceDown", true).putString("Package_Name", "com.other.app")
                .putString("URL_Name", "http://localhost/x").apply();

        // Action 0 must go to the home screen: "?" is appended if the HOME category is missing, so
        // the comparison fails. Action 1 must launch the package, and action 2 must open the
        // stored address.
        String[] expected = {Intent.ACTION_MAIN, "com.other.app", "http://localhost/x"};
        for (int action = 0; action < 3; action++) {
            prefs.edit().putInt("selectedPos", action).apply();
            open();
            // The z axis at +9.8 is face up and starts nothing.
            SensorEvent up = SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 9.8f}).build();
            shadowOf(sm).sendSensorEventToListeners(up);
            assertNull(shadowOf(app).peekNextStartedActivity());
            // The z axis at -9.5 is face down and starts the chosen action.
            SensorEvent down = SensorEventBuilder.newBuilder(accel, new float[]{0, 0, -9.5f}).build();
            shadowOf(sm).sendSensorEventToListeners(down);
            Intent started = shadowOf(app).getNextStartedActivity();
            String got = action == 0 ? started.getAction() + (started.hasCategory(Intent.CATEGORY_HOME) ? "" : "?")
                    : action == 1 ? started.getComponent().getPackageName() : started.getDataString();
            assertEquals(expected[action], got);
            // Two more face-down events start nothing: the action runs once per screen.
            for (SensorEvent e : new SensorEvent[]{down, down}) shadowOf(sm).sendSensorEventToListeners(e);
            assertNull(shadowOf(app).peekNextStartedActivity());   // once per screen
        }
    }

    // ---- The rules the screens rest on ----

    @Test
    public void rowTypeComesFromTheFileName() throws Exception {
        // The extensions cover images, including upper case, videos, a text file and some other
        // file.
        for (String n : new String[]{"a.JPG", "b.png", "c.gif", "d.mp4", "e.wmv", "f.3gp", "g.txt", "h.doc"})
            file(locker, n, "1");
        new File(locker, "Dir").mkdir();
        open();
        String got = "";
        for (FileItem i : MainActivity.items) {
            // Each row's filePath is the absolute path of its name inside the open folder.
            assertEquals(new File(locker, i.displayName).getAbsolutePath(), i.filePath);
            // Encodes each row as name, type code, "m" if media, then "f" for a file or "d" for a
            // folder.
            got += i.displayName + ":" + i.type + (i.isMedia ? "m" : "") + (i.isFile ? "f" : "d") + " ";
        }
        // Images are type 1 and videos type 2, both media; text is type 3; other files are 1
        // without media; folders are 0.
        for (String want : new String[]{"a.JPG:1mf", "b.png:1mf", "c.gif:1mf", "d.mp4:2mf", "e.wmv:2mf", "f.3gp:2mf",
                "g.txt:3f", "h.doc:1f", "Dir:0d"})
            assertTrue(got, got.contains(want + " "));
    }

    @Test
    public void noteNameIsTheFirstEightCharactersInTheNotesFolder() throws Exception {
        File sub = new File(locker, "Work");
        // A name shorter than eight characters is kept whole, exactly eight is kept, and a longer
        // one is cut to eight including a space.
        String[][] cases = {{"Hi", "Hi.txt"}, {"12345678", "12345678.txt"}, {"Meeting notes", "Meeting .txt"}};
        for (String[] c : cases) {
            // Each round starts from a fresh stamped file, which saving renames away.
            File f = file(sub, "Jan_1_10_00_00.txt", "");
            ViewNoteActivity n = note(new Intent(app, ViewNoteActivity.class).putExtra("filePath", f.getPath()));
            ((EditText) n.findViewById(R.id.etText)).setText(c[0]);
            click(n, R.id.rlBtnSave);
            assertEquals(c[0], new String(Files.readAllBytes(new File(sub, c[1]).toPath())));
            assertFalse(f.exists());
        }
        // A second note with the same first eight characters keeps its own name; the first stays.
        File f = file(sub, "Jan_1_10_00_01.txt", "");
        ViewNoteActivity n = note(new Intent(app, ViewNoteActivity.class).putExtra("filePath", f.getPath()));
        ((EditText) n.findViewById(R.id.etText)).setText("Meeting again");
        click(n, R.id.rlBtnSave);
        assertEquals("Meeting notes", new String(Files.readAllBytes(new File(sub, "Meeting .txt").toPath())));
        assertEquals("Meeting again", new String(Files.readAllBytes(f.toPath())));

        // A note that can't be written (its folder is gone) stays open with its text.
        n = note(new Intent(app, ViewNoteActivity.class).putExtra("filePath", sub + "/Gone/n.txt"));
        ((EditText) n.findViewById(R.id.etText)).setText("Keep me");
        click(n, R.id.rlBtnSave);
        assertFalse(n.isFinishing());
        assertEquals("Can not save the note", toast());
    }
}
