package calculator.applock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Values and helpers shared by the vault and the app lock screens.
 */
public class AppLockUtils {
    public static final String START_SERVICE_ACTION = "calculator.applock.START_SERVICE_ACTION";
    public static final String STOP_SERVICE_ACTION = "calculator.applock.STOP_SERVICE_ACTION";

    /** The app's font (assets/tf.ttf), loaded by the first screens. */
    public static Typeface typeface;
    public static boolean isNightMode;
    public static int calcColor;
    /** The screen size, set by BackGroundsActivity before a background is scaled to it. */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Shows the dim overlay when night mode is on and hides it otherwise.
     */
    public static void applyNightMode(View nightModeView) {
        nightModeView.setVisibility(isNightMode ? View.VISIBLE : View.GONE);
    }

    public static void applyNightMode(Context context, boolean nightMode) {
        isNightMode = nightMode;
    }

    public static void loadNightMode(Context context) {
        isNightMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNightMode", false);
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The text size scaled to the screen width, 320 dp wide screens keeping the size given.
     */
    public static float getTextSize(float size, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return size * (dm.widthPixels / dm.density) / 320.0f;
    }

    public static void scanFile(Context context, File file, String mimeType) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
    }

    /**
     * Explains why a permission is needed; OK runs the listener, which asks for it.
     */
    public static void showPermissionRationale(Activity activity, String message, final View.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(((AlertDialog) dialog).getButton(which));
                    }
                })
                .show();
    }

    /**
     * True when WindowChangeDetectingService is among the enabled accessibility services.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null)
            return false;
        String service = new ComponentName(context, WindowChangeDetectingService.class).flattenToString();
        for (String name : enabled.split(":")) {
            if (name.equalsIgnoreCase(service))
                return true;
        }
        return false;
    }

    private static String lastForegroundPackage;

    /**
     * The package in front: from the last minute's usage events on Lollipop and later (the last
     * one seen when the minute had none; null before any), the top running task before.
     */
    @SuppressWarnings("deprecation")
    public static String getForegroundPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents events = usm.queryEvents(now - 60 * 1000, now);
            String foreground = null;
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    foreground = event.getPackageName();
            }
            if (foreground != null)
                lastForegroundPackage = foreground;
            return lastForegroundPackage;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks.get(0).topActivity.getPackageName();
    }

    public static boolean isInCall(TelephonyManager telephonyManager) {
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(PowerManager powerManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            return powerManager.isInteractive();
        return powerManager.isScreenOn();
    }

    /**
     * Starts the package's launcher activity in a new task.
     */
    public static void launchApp(Context context, PackageManager packageManager, String packageName) {
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null)
            return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Decodes an asset image scaled down to about the given size; null when it cannot be read.
     */
    public static Bitmap loadAssetBackground(Context context, String assetPath, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getAssets().open(assetPath);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes an image file scaled down to about the given size.
     */
    public static Bitmap loadFileBackground(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of two that keeps both sides of the decoded image at least the
     * requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
