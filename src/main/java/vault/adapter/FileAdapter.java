package vault.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.AppLockUtils;

import com.bumptech.glide.Glide;
import com.vault.paths.AppPaths;

import hider.calculator.photovault.FileItem;
import hider.calculator.photovault.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the vault screen, list or grid as layoutResId says: the display name, a folder or note
 * icon or a thumbnail for images and videos, and a selection toggle shown while selectionEnabled.
 * The selection is kept here and reported in the order of the backing list.
 */
public class FileAdapter extends BaseAdapter {
	/**
	 * Row layout for adapters built after it is set: R.layout.raw_item_list or raw_item_grid.
	 */
	public static int layoutResId = R.layout.raw_item_list;
	/**
	 * True while the rows show their selection toggles; setSelectionVisibility sets it.
	 */
	public static boolean selectionEnabled;

	LayoutInflater inflater;
	Context context;
	ArrayList<FileItem> items;
	ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
	boolean browseOnly;
	protected int rowLayout;

	public FileAdapter(Context context, ArrayList<FileItem> items, boolean browseOnly) {
		this.context = context;
		this.items = items;
		this.browseOnly = browseOnly;
		this.rowLayout = layoutResId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setSelectionVisibility(int visibility) {
		selectionEnabled = visibility == View.VISIBLE;
	}

	public void selectItem(int position) {
		FileItem item = items.get(position);
		if (!selectedItems.contains(item)) {
			selectedItems.add(item);
		}
	}

	public void clearSelection() {
		selectedItems.clear();
	}

	public ArrayList<FileItem> getSelectedItems() {
		ArrayList<FileItem> selected = new ArrayList<FileItem>();
		for (FileItem item : items) {
			if (selectedItems.contains(item)) {
				selected.add(item);
			}
		}
		return selected;
	}

	/**
	 * Absolute paths of the selected rows.
	 */
	public ArrayList<String> getSelectedPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (FileItem item : getSelectedItems()) {
			paths.add(item.filePath);
		}
		return paths;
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

	class ToggleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			FileItem item = items.get((Integer) v.getTag());
			if (((CompoundButton) v).isChecked()) {
				if (!selectedItems.contains(item)) {
					selectedItems.add(item);
				}
			} else {
				selectedItems.remove(item);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(rowLayout, parent, false);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.nameText = (TextView) convertView.findViewById(R.id.textView1);
			holder.toggle = (CompoundButton) convertView.findViewById(R.id.toggleButton1);
			// Not focusable, so a tap on the rest of the row still reaches the list's click listener.
			holder.toggle.setFocusable(false);
			holder.toggle.setOnClickListener(new ToggleClickListener());
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FileItem item = items.get(position);
		holder.nameText.setText(item.displayName);
		holder.nameText.setTypeface(AppLockUtils.typeface);

		if (item.isMedia) {
			Glide.with(context).load(new File(item.filePath)).centerCrop().placeholder(R.drawable.error_image).error(R.drawable.error_image).into(holder.iconView);
		} else {
			// A recycled row may still have a thumbnail load pending.
			Glide.clear(holder.iconView);
			holder.iconView.setImageResource(item.type == AppPaths.FOLDER_TYPE ? R.drawable.ic_folder : R.drawable.ic_note);
		}

		holder.toggle.setTag(position);
		holder.toggle.setVisibility(selectionEnabled && !browseOnly ? View.VISIBLE : View.GONE);
		holder.toggle.setChecked(selectedItems.contains(item));
		return convertView;
	}

	private class ViewHolder {
		ImageView iconView;
		TextView nameText;
		CompoundButton toggle;
	}
}
