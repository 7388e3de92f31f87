package ui.adapter;

import android.content.Context;

import hider.calculator.photovault.FileItem;
import hider.calculator.photovault.R;

import java.util.ArrayList;

import vault.adapter.FileAdapter;

/**
 * Rows of the move screen's folder browser: the vault's rows in this adapter's own layout, with
 * the selection toggle hidden when browseOnly is set.
 */
public class FileListAdapter extends FileAdapter {
	/**
	 * Row layout for adapters built after it is set.
	 */
	public static int layoutResId = R.layout.raw_item_list;

	public FileListAdapter(Context context, ArrayList<FileItem> items, boolean browseOnly) {
		super(context, items, browseOnly);
		this.rowLayout = layoutResId;
	}
}
