/*
 * Feeds a list view one two-line row per restore destination: the folder's name on top in the
 * app's shared typeface, its path beneath. getItem returns the path rather than the name, so a
 * click handler that asks the adapter for the item gets the folder to restore into directly.
 */
package chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import calculator.applock.AppLockUtils;

import java.util.ArrayList;

/**
 * Rows of the restore destination chooser: each folder's label with its path below. names and
 * paths are parallel lists, so a row's position picks both.
 */
public class RestoreChooserAdapter extends BaseAdapter {
	ArrayList<String> names;
	ArrayList<String> paths;
	LayoutInflater inflater;

	public RestoreChooserAdapter(ArrayList<String> names, ArrayList<String> paths, Context context) {
		this.names = names;
		this.paths = paths;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The row count comes from names alone, so paths must be at least as long; a shorter paths
		// list makes paths.get throw in getView.
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The platform's two-line layout is inflated only for a new row; a recycled row keeps
			// its views and just gets new text below.
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		TextView nameText = (TextView) convertView.findViewById(android.R.id.text1);
		TextView pathText = (TextView) convertView.findViewById(android.R.id.text2);
		nameText.setText(names.get(position));
		nameText.setTypeface(AppLockUtils.typeface);
		pathText.setText(paths.get(position));
		return convertView;
	}
}
