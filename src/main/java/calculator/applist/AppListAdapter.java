/*
 * Builds the rows of the app lock list. The constructor adds the four fixed rows and starts a
 * LoadAppsTask, which queries launcher activities off the UI thread and appends them in
 * onPostExecute. Lock flags come from AppLockStore, read once for the fixed rows and again inside
 * the task. A Listener, set after construction, is told when loading starts and ends; both
 * callbacks are delivered on the UI thread after the constructor returns, so setting it right
 * after construction on that thread is in time.
 */
package calculator.applist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.AppLockStore;
import hider.calculator.photovault.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of the app lock list. Row 0 is a title, rows 1 and 2 are Wi-Fi ("com.wifi") and Bluetooth
 * ("com.bt"), row 3 is a title, then the launchable apps by name, loaded off the UI thread. Lock
 * states come from AppLockStore.
 */
public class AppListAdapter extends BaseAdapter {

    /**
     * Called on the UI thread: onAppsLoading(true) when the task starts, then onAppsLoading(false)
     * and onAppsLoaded after the apps are appended.
     */
    public interface Listener {
        void onAppsLoading(boolean loading);

        void onAppsLoaded();
    }

    private final Context context;
    /**
     * Changed only on the UI thread, in the constructor and onPostExecute, where the list view
     * also reads it.
     */
    private final ArrayList<AppItem> items = new ArrayList<>();
    private Listener listener;

    public AppListAdapter(Context context) {
        this.context = context;
        ArrayList<String> locked = new AppLockStore(context).getLockedPackages();
        // Title rows have a null package, so isLockable is false and getView hides their icon and
        // lock image.
        items.add(new AppItem(null, "Advanced", null, false));
        items.add(new AppItem("com.wifi", "Wi-Fi", context.getResources().getDrawable(R.drawable.wifi), locked.contains("com.wifi")));
        items.add(new AppItem("com.bt", "Bluetooth", context.getResources().getDrawable(R.drawable.bluetooth), locked.contains("com.bt")));
        items.add(new AppItem(null, "Applications", null, false));
        // AsyncTask is started from the constructor, so the adapter has to be created on the UI
        // thread.
        new LoadAppsTask().execute();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every view below is reset on each bind, so a recycled title row can show an app and the
        // reverse.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.applock_list_row, parent, false);
        AppItem item = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.applist_item_icon);
        ImageView lockImage = (ImageView) convertView.findViewById(R.id.applist_item_image);
        ((TextView) convertView.findViewById(R.id.applist_item_text)).setText(item.label);
        icon.setImageDrawable(item.icon);
        icon.setVisibility(item.isLockable() ? View.VISIBLE : View.GONE);
        lockImage.setImageResource(item.locked ? R.drawable.app_lock : R.drawable.app_unlock);
        lockImage.setVisibility(item.isLockable() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppItem>> {
        @Override
        protected ArrayList<AppItem> doInBackground(Void... params) {
            // publishProgress makes onProgressUpdate run on the UI thread, which is how the
            // listener learns that loading began.
            publishProgress();
            PackageManager pm = context.getPackageManager();
            ArrayList<String> locked = new AppLockStore(context).getLockedPackages();
            Intent launcher = new Intent(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> infos = pm.queryIntentActivities(launcher, 0);
            ArrayList<AppItem> apps = new ArrayList<>();
            // A package with two launcher activities would otherwise get two rows; only its first
            // activity is kept.
            ArrayList<String> seen = new ArrayList<>();
            for (ResolveInfo info : infos) {
                String pkg = info.activityInfo.packageName;
                // This app is not offered: it has its own password.
                if (pkg.equals(context.getPackageName()) || seen.contains(pkg))
                    continue;
                seen.add(pkg);
                apps.add(new AppItem(pkg, info.loadLabel(pm).toString(), info.loadIcon(pm), locked.contains(pkg)));
            }
            // Case-insensitive by label, so "apple" sorts before "Banana".
            Collections.sort(apps, new Comparator<AppItem>() {
                @Override
                public int compare(AppItem a, AppItem b) {
                    return a.label.compareToIgnoreCase(b.label);
                }
            });
            return apps;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (listener != null)
                listener.onAppsLoading(true);
        }

        @Override
        protected void onPostExecute(ArrayList<AppItem> apps) {
            // Appended after the four fixed rows, so rows 0 to 3 keep their positions.
            items.addAll(apps);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onAppsLoading(false);
                listener.onAppsLoaded();
            }
        }
    }
}
