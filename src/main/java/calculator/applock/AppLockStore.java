package calculator.applock;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * The lock state of each package, kept in a preferences file of its own: 1 is locked, 0 is not.
 * "com.wifi" and "com.bt" stand for the Wi-Fi and Bluetooth rows of the app list.
 */
public class AppLockStore {
    private final SharedPreferences store;

    public AppLockStore(Context context) {
        store = context.getSharedPreferences("app_lock_store", Context.MODE_PRIVATE);
    }

    /**
     * Records the package with the given state only when it is not stored yet, so a state the
     * user chose is kept.
     */
    public void addPackage(String packageName, int state) {
        if (!store.contains(packageName))
            store.edit().putInt(packageName, state).apply();
    }

    public void setLockState(String packageName, int state) {
        store.edit().putInt(packageName, state).apply();
    }

    public ArrayList<String> getLockedPackages() {
        ArrayList<String> locked = new ArrayList<>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            if (Integer.valueOf(1).equals(entry.getValue()))
                locked.add(entry.getKey());
        }
        return locked;
    }
}
