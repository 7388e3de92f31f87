/*
 * Supplies a list view with one plain TextView row per ApplicationInfo in the given list, with the
 * app's label as text and its icon drawn to the left. getItem returns the ApplicationInfo itself
 * and the item id is just the position. Rows are built in code rather than inflated, and recycled
 * rows keep their styling, so only the text and icon are set again on each bind.
 */
package adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hider.calculator.photovault.R;

import java.util.List;

/**
 * Rows of the launchable apps, each its icon and label; getItem gives the row's ApplicationInfo.
 */
public class AppListAdapter extends BaseAdapter {
    private Context context;
    private List<ApplicationInfo> apps;
    private PackageManager packageManager;

    public AppListAdapter(Context context, List<ApplicationInfo> apps, PackageManager packageManager) {
        this.context = context;
        this.apps = apps;
        this.packageManager = packageManager;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        // Padding is 12 dp in pixels; at density 2.0 it is 24 px, and the icon below is three
        // times that, 72 px square.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        // Styling is applied only when a row is created; a recycled convertView, cast to TextView
        // above, already carries it.
        if (row == null) {
            row = new TextView(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setCompoundDrawablePadding(pad);
            row.setTextSize(16);
            row.setTextColor(context.getResources().getColor(R.color.text_dark));
        }
        // Label and icon are loaded from the PackageManager on every bind, not cached.
        ApplicationInfo app = apps.get(position);
        row.setText(app.loadLabel(packageManager));
        Drawable icon = app.loadIcon(packageManager);
        int size = 3 * pad;
        // setCompoundDrawables draws with the drawable's own bounds, so without setBounds the icon
        // would have no size.
        icon.setBounds(0, 0, size, size);
        row.setCompoundDrawables(icon, null, null, null);
        return row;
    }
}
