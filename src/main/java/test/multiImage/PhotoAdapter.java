/*
 * Binds ImageItem entries to square grid cells, each with a Glide thumbnail and a toggle, and
 * keeps the selection in each item's selected flag. The click listener, clearSelection and
 * toggleSelectAll keep a running selectedCount and report each change to the SelectionCallback.
 * getSelectedPaths reads the flags back in list order. itemCount is refreshed only in getCount, so
 * the select-all logic depends on getCount having run since the list last changed.
 */
package test.multiImage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.vault.paths.AppPaths;

import hider.calculator.photovault.R;

import java.util.ArrayList;
import java.util.List;

import test.multiImage.ImageSelection.SelectionCallback;

@SuppressLint("NewApi")
public class PhotoAdapter extends BaseAdapter {
	LayoutInflater inflater;
	int checkVisibility = View.GONE;

	List<ImageItem> items;
	int screenHeight = AppPaths.screenHeight;
	int screenWidth = AppPaths.screenWidth;
	Context context;
	SelectionCallback listener;
	boolean multiSelect, allSelected;
	int itemCount, selectedCount;
	LinearLayout.LayoutParams itemParams;

	public PhotoAdapter(Context context, List<ImageItem> items, boolean multiSelect, SelectionCallback listener) {
		this.items = items;
		this.listener = listener;
		this.multiSelect = multiSelect;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// Cell side: tablet or landscape uses the height, e.g. 1280*180/480 = 480 px; a width
		// under 330 gives e.g. 320*160/480 = 106 px; under 490, e.g. 400*150/480 = 125 px;
		// otherwise e.g. 720*160/480 = 240 px.
		if (NewImageAlbumActivity.isTablet || NewImageAlbumActivity.isLandscape)
			itemParams = new LinearLayout.LayoutParams((screenHeight * 180 / 480), (screenHeight * 180 / 480));
		else if (screenWidth < 330)
			itemParams = new LinearLayout.LayoutParams((screenWidth * (160) / 480), (screenWidth * (160) / 480));
		else if (screenWidth < 490)
			itemParams = new LinearLayout.LayoutParams((screenWidth * (150) / 480), (screenWidth * (150) / 480));
		else
			itemParams = new LinearLayout.LayoutParams((screenWidth * (160) / 480), (screenWidth * (160) / 480));
	}

	public void clearSelection() {
		for (ImageItem i : items) {
			i.setSelected(false);
		}
		allSelected = false;
		selectedCount = 0;
		listener.onSelectionChanged(selectedCount);
		notifyDataSetChanged();
	}

	public void setCheckVisibility(int visiblity) {
		this.checkVisibility = visiblity;
	}

	public void toggleSelectAll() {
		// Flips between all and none. With 3 items and allSelected false, every item is selected
		// and the count becomes 3; called again, all are cleared and the count becomes 0. Items
		// picked one by one set allSelected only once the count reaches itemCount.
		allSelected = !allSelected;
		for (ImageItem i : items) {
			i.setSelected(allSelected);
		}
		selectedCount = allSelected ? itemCount : 0;
		listener.onSelectionChanged(selectedCount);
		notifyDataSetChanged();
	}

	public ArrayList<String> getSelectedPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		for (ImageItem i : items) {
			if (i.getSelected()) {
				paths.add(i.path);
			}
		}
		return paths;
	}

	@Override
	public int getCount() {
		itemCount = items.size();
		return itemCount;
	}

	class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The ToggleButton has already flipped itself on click, so only the model and the
			// count are updated here, with no rebind; the position comes from the tag set in
			// getView.
			int position = (Integer) v.getTag();
			boolean selected = !items.get(position).selected;
			items.get(position).setSelected(selected);
			selectedCount = selected ? (selectedCount + 1) : (selectedCount - 1);
			listener.onSelectionChanged(selectedCount);
			allSelected = selectedCount == itemCount;

		}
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
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.raw_item_image, null);
			holder = new ViewHolder();
			holder.checkBox = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
			// The listener is attached once per inflated view. Because it reads the tag at click
			// time, it stays correct when the view is recycled for another position.
			holder.checkBox.setOnClickListener(new ItemClickListener());
			holder.thumbView = (ImageView) convertView.findViewById(R.id.imageButton1);
			holder.maskView = (ImageView) convertView.findViewById(R.id.iv_mask);
			holder.maskView.setVisibility(View.GONE);
			holder.thumbView.setLayoutParams(itemParams);
			holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.checkBox.setVisibility(checkVisibility);
		// Every bind loads the thumbnail again through Glide with disk caching turned off.
		com.bumptech.glide.Glide.with(context).load(items.get(position).path).centerCrop().placeholder(R.drawable.error_image).error(R.drawable.error_image).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(holder.thumbView);
		holder.checkBox.setTag(position);
		// The item's stored state is restored on every bind, because a recycled toggle still shows
		// the state of the position it held before.
		holder.checkBox.setChecked(items.get(position).selected);
		return convertView;
	}

	private class ViewHolder {
		ToggleButton checkBox;
		ImageView thumbView, maskView;
	}
}
