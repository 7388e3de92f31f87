package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * Rows of the move screen's folder browser: the display name and a folder or note icon, or a
 * thumbnail for images and videos. The row's selection toggle is hidden when browseOnly is set.
 */
public class FileListAdapter extends BaseAdapter {
	/**
	 * Row layout for adapters built after it is set.
	 */
	public static int layoutResId = R.layout.raw_item_list;

	LayoutInflater inflater;
	Context context;
	ArrayList<FileItem> items;
	boolean browseOnly;
	int rowLayout;

	public FileListAdapter(Context context, ArrayList<FileItem> items, boolean browseOnly) {
		this.context = context;
		this.items = items;
		this.browseOnly = browseOnly;
		this.rowLayout = layoutResId;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		if (convertView == null) {
			convertView = inflater.inflate(rowLayout, parent, false);
		}
		ImageView iconView = (ImageView) convertView.findViewById(R.id.imageView1);
		TextView nameText = (TextView) convertView.findViewById(R.id.textView1);
		convertView.findViewById(R.id.toggleButton1).setVisibility(browseOnly ? View.GONE : View.VISIBLE);

		FileItem item = items.get(position);
		nameText.setText(item.path);
		nameText.setTypeface(AppLockUtils.typeface);

		if (item.isMedia) {
			Glide.with(context).load(new File(item.name)).centerCrop().placeholder(R.drawable.error_image).error(R.drawable.error_image).into(iconView);
		} else {
			Glide.clear(iconView);
			iconView.setImageResource(item.count == AppPaths.FOLDER_TYPE ? R.drawable.ic_folder : R.drawable.ic_note);
		}
		return convertView;
	}
}
