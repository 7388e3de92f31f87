package hider.calculator.photovault;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import calculator.applock.AppLockUtils;

import com.vault.paths.AppPaths;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 4: the vault browser, reached as the calculator opens it. */
@RunWith(RobolectricTestRunner.class)
public class VaultBrowserTest {
    Application app;
    File locker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // What CalculatorActivity sets before it opens the vault.
        AppLockUtils.typeface = Typeface.createFromAsset(app.getAssets(), "tf.ttf");
        DialogUtils.createAppFolders(app);
        AppPaths.lockerPath = app.getFilesDir() + "/locker1762";
        AppPaths.rootPath = AppPaths.lockerPath;
        AppPaths.restorePath = Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.app_name);
        locker = new File(AppPaths.lockerPath);
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !"Loading data...".equals(main.emptyText.getText().toString()));
        return main;
    }

    @Test
    public void probe() {
        MainActivity main = open();
        assertEquals(View.VISIBLE, main.emptyText.getVisibility());
    }
}
