/*
 * Robolectric tests that start whichever activity the manifest marks as the launcher, check the
 * calculator display and keys, then dump the visible texts and a rendered PNG of the window. The
 * PNG comes from drawing the decor view into a bitmap, which gives real pixels under NATIVE
 * graphics mode. A second test swaps in a recording default uncaught-exception handler, runs the
 * application's onCreate, and fires a crash through whatever default handler is then installed.
 * The crash reaching the recorder shows that any handler onCreate installs passes exceptions on to
 * the one that was there before it.
 */
package hider.calculator.photovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does: the manifest's launcher activity, through MyApplication.
 * It prints what the first screen shows and writes a PNG of it to target/start-screen.png
 * (the README's start command runs this class alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherStartsAndShowsTheCalculator() throws Exception {
        // The cast throws ClassCastException if the manifest's application class is not
        // MyApplication.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Resolves the MAIN/LAUNCHER activity from the manifest; it returns null when there is
        // none, and the next line would then throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the window visible, so the
        // decor view is laid out and has a size.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs tasks queued on the main looper during startup, so anything the activity posts has
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CalculatorActivity.class, launcher);
        TextView display = activity.findViewById(R.id.ans_edittext);
        assertEquals("0", display.getText().toString());
        // isShown is true only if the view and every ancestor are VISIBLE and attached to a
        // window.
        for (int id : new int[]{R.id.char0, R.id.char5, R.id.char9, R.id.plus_btn, R.id.equal_btn}) {
            assertTrue(activity.findViewById(id).isShown());
        }

        View root = activity.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        collectTexts(root, shown);
        System.out.println("First screen (" + launcher.getSimpleName() + "):" + shown);
        // Peeking leaves the intent queued; it is printed only when startup has already launched
        // another activity.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("It then opens: " + next.getComponent().getShortClassName());
        }
        // createBitmap throws if the layout gave the decor view a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // The path is relative to the working directory, so the folder is created when missing
        // before the stream opens.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void uncaughtExceptionStillReachesTheRuntimeHandler() {
        Thread.UncaughtExceptionHandler runtime = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array lets the lambda record the exception, since lambdas cannot assign
        // local variables.
        Throwable[] seen = new Throwable[1];
        // Stands for the runtime's handler, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        try {
            RuntimeEnvironment.getApplication().onCreate();
            RuntimeException crash = new RuntimeException("uncaught in a test");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, seen[0]);
        } finally {
            // Restores the handler that was found, so later tests in the same JVM do not get the
            // recorder.
            Thread.setDefaultUncaughtExceptionHandler(runtime);
        }
    }

    /**
     * Depth-first, in child order. A view that is not VISIBLE is skipped together with its whole
     * subtree, and empty texts add nothing. Example: a display showing "0" and a button labelled
     * "7" produce " [0] [7]".
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
