package calculator.applist;

import android.graphics.drawable.Drawable;

/**
 * One row of the app lock list: a launchable app, the Wi-Fi or Bluetooth row, or a section title.
 */
public class AppItem {
    public String packageName;
    public String label;
    public Drawable icon;
    public boolean locked;

    public AppItem(String packageName, String label, Drawable icon, boolean locked) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.locked = locked;
    }

    /**
     * Section titles have no package and cannot be locked.
     */
    public boolean isLockable() {
        return packageName != null;
    }
}
