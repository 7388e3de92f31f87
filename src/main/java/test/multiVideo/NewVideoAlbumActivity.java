/*
 * Lets the user pick videos from MediaStore in one activity that swaps between two layouts instead
 * of starting a second screen. A background task groups every video path by bucket name into the
 * albums map, and albumNames copies its keys so grid positions can index buckets. A tapped album
 * calls showVideos, which builds a PhotoAdapter over that bucket's paths and sets showingVideos,
 * and the adapter reports selection counts back through onSelectionChanged. onBackPressed reads
 * showingVideos to choose between going back to the album grid and leaving the activity, and the
 * confirm button returns the selected paths under "paths".
 */
package test.multiVideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.AppLockUtils;

import com.bumptech.glide.Glide;
import com.vault.paths.AppPaths;

import hider.calculator.photovault.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import test.multiImage.ImageItem;
import test.multiImage.ImageSelection.SelectionCallback;
import test.multiImage.PhotoAdapter;

/**
 * Shows the gallery's video albums; an album shows its videos in a grid to pick from, and the
 * picked paths go back to the caller under "paths" with RESULT_OK. Back from the videos returns to
 * the albums.
 */
public class NewVideoAlbumActivity extends Activity implements AdapterView.OnItemClickListener, SelectionCallback, View.OnClickListener {
	/** Bucket name to its video paths, newest first; buckets in the order of their newest video. */
	LinkedHashMap<String, ArrayList<String>> albums = new LinkedHashMap<String, ArrayList<String>>();
	/**
	 * Position-indexed copy of the map's keys in the map's order, shared by VideoAlbumAdapter and
	 * onItemClick; it stays empty until the load finishes.
	 */
	ArrayList<String> albumNames = new ArrayList<String>();
	PhotoAdapter photoAdapter;
	TextView selectedCountView;
	/**
	 * True only between showVideos and the next showAlbums; it decides what the back key and the
	 * back arrow do.
	 */
	boolean showingVideos;

	/**
	 * The map keeps insertion order, so with rows sorted by DATE_TAKEN descending a bucket is
	 * placed at its first row and each list is filled in that same order. Rows with a null bucket
	 * are skipped, and any exception is printed and ends the scan with what was gathered so far.
	 */
	private LinkedHashMap<String, ArrayList<String>> loadAlbums() {
		LinkedHashMap<String, ArrayList<String>> albumMap = new LinkedHashMap<String, ArrayList<String>>();
		try {
			Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME }, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
			while (c.moveToNext()) {
				String name = c.getString(1);
				if (name == null) {
					continue;
				}
				if (!albumMap.containsKey(name)) {
					albumMap.put(name, new ArrayList<String>());
				}
				// A key is only created right before its first add, so every list in the map holds
				// at least one path, which showVideos and the album thumbnail rely on.
				albumMap.get(name).add(c.getString(0));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return albumMap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drawn once before the load so the screen appears at once with an empty grid and the
		// empty message; onPostExecute redraws it with the loaded data.
		showAlbums();
		new AsyncTask<Void, Void, LinkedHashMap<String, ArrayList<String>>>() {
			@Override
			protected LinkedHashMap<String, ArrayList<String>> doInBackground(Void... voids) {
				return loadAlbums();
			}

			@Override
			protected void onPostExecute(LinkedHashMap<String, ArrayList<String>> result) {
				albums = result;
				// A fresh list taken from the map's key order, so position N in the grid is the
				// N-th bucket found.
				albumNames = new ArrayList<String>(result.keySet());
				// If the user has already gone back and forth, this rebuilds the album layout
				// again, even if it is already shown.
				showAlbums();
			}
		}.execute();
	}

	void showAlbums() {
		showingVideos = false;
		// setContentView replaces the whole view tree, so every view and listener below has to be
		// looked up and set again on each call.
		setContentView(R.layout.activity_image_album);
		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
		TextView title = (TextView) findViewById(R.id.tvAlbumTitle);
		title.setText("Video Albums");
		title.setTypeface(AppLockUtils.typeface);
		// The back arrow goes through onClick and then onBackPressed, so on this layout it leaves
		// the activity.
		findViewById(R.id.rlAlbumBack).setOnClickListener(this);
		// Visible while albumNames is empty, which includes the moment before the background load
		// has finished.
		findViewById(R.id.tvNoAlbum).setVisibility(albumNames.isEmpty() ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.tvNoAlbum)).setText("No videos found");
		GridView gridView = (GridView) findViewById(R.id.gvAlbums);
		// A new adapter each time, reading albumNames and albums when cells are drawn, so it sees
		// whatever the load has stored by then.
		gridView.setAdapter(new VideoAlbumAdapter(this));
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position comes from the grid backed by VideoAlbumAdapter, whose rows follow albumNames
		// in the same order.
		showVideos(albumNames.get(position));
	}

	/**
	 * The album's videos in the picker layout NewImagePhotoActivity uses, with the same select
	 * all / deselect / confirm bar.
	 */
	void showVideos(String albumName) {
		showingVideos = true;
		setContentView(R.layout.activity_new_video_images);
		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
		findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		ArrayList<ImageItem> videos = new ArrayList<ImageItem>();
		// Every key in the map has at least one path, so the list is never empty and videos.get(0)
		// below has an element.
		for (String path : albums.get(albumName)) {
			videos.add(new ImageItem(path, true, new File(path).getName(), true));
		}
		TextView albumNameView = (TextView) findViewById(R.id.tv_albumName);
		TextView countView = (TextView) findViewById(R.id.tv_count);
		selectedCountView = (TextView) findViewById(R.id.tv_selected_count);
		albumNameView.setText(albumName);
		countView.setText(videos.size() + " Video(s)");
		albumNameView.setTypeface(AppLockUtils.typeface);
		countView.setTypeface(AppLockUtils.typeface);
		selectedCountView.setTypeface(AppLockUtils.typeface);
		ImageView albumThumb = (ImageView) findViewById(R.id.iv_albumThumb);
		// The header thumbnail uses the first path, which is the bucket's newest video given the
		// query's sort order.
		Glide.with(getApplicationContext()).load(videos.get(0).path).centerCrop().error(R.drawable.error_image).into(albumThumb);
		// This activity is passed both as the context and as the SelectionCallback, so count
		// changes land in onSelectionChanged.
		photoAdapter = new PhotoAdapter(this, videos, false, this);
		photoAdapter.setCheckVisibility(View.VISIBLE);
		((GridView) findViewById(R.id.gridview)).setAdapter(photoAdapter);
		findViewById(R.id.rlGetSelected).setOnClickListener(this);
		findViewById(R.id.rlSelectAll).setOnClickListener(this);
		findViewById(R.id.rlDeselectAll).setOnClickListener(this);
	}

	@Override
	public void onSelectionChanged(int count) {
		// selectedCountView is only set in showVideos, the only place where the adapter that calls
		// this is created.
		selectedCountView.setText(count + " items(s) selected");
	}

	@Override
	public void onClick(View v) {
		// One handler serves both layouts: rlAlbumBack exists on the album layout, and the three
		// select-bar ids exist on the video layout.
		switch (v.getId()) {
		case R.id.rlAlbumBack:
			onBackPressed();
			break;
		case R.id.rlDeselectAll:
			photoAdapter.clearSelection();
			break;
		case R.id.rlSelectAll:
			photoAdapter.toggleSelectAll();
			break;
		case R.id.rlGetSelected:
			ArrayList<String> paths = photoAdapter.getSelectedPaths();
			// An empty selection only shows a toast; the activity stays on the video grid.
			if (paths.isEmpty()) {
				Toast.makeText(this, "must select atleast One Video", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("paths", paths);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Going back from the videos redraws the albums; the next showVideos builds a new
		// PhotoAdapter, so the earlier selection is not carried over.
		if (showingVideos) {
			showAlbums();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * An inner class, so it reads the outer albumNames and albums fields directly instead of
	 * keeping its own copy.
	 */
	class VideoAlbumAdapter extends BaseAdapter {
		LayoutInflater inflater;
		RelativeLayout.LayoutParams itemParams;
		Context context;

		VideoAlbumAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The same thumbnail side as AlbumAdapter: 120 / 720 of the screen width.
			int screenWidth = AppPaths.screenWidth < 1 ? 720 : AppPaths.screenWidth;
			// Multiplying before dividing keeps integer precision: a screen 1080 wide gives 1080 *
			// 120 / 720 = 180 px per side, and the 720 fallback gives 120 px.
			itemParams = new RelativeLayout.LayoutParams(screenWidth * 120 / 720, screenWidth * 120 / 720);
			itemParams.setMargins(2, 2, 2, 2);
		}

		@Override
		public int getCount() {
			return albumNames.size();
		}

		@Override
		public Object getItem(int position) {
			return albumNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated without a parent, and only for new cells; recycled cells are refilled
				// by the lines below.
				convertView = inflater.inflate(R.layout.raw_item_album, null);
			}
			String name = albumNames.get(position);
			ArrayList<String> videos = albums.get(name);
			TextView albumName = (TextView) convertView.findViewById(R.id.textView1);
			TextView nosOfItems = (TextView) convertView.findViewById(R.id.textView2);
			albumName.setTypeface(AppLockUtils.typeface);
			nosOfItems.setTypeface(AppLockUtils.typeface);
			// Albums are opened, not selected, so the row's toggle is hidden.
			convertView.findViewById(R.id.toggleButton1).setVisibility(View.GONE);
			// Names longer than 12 characters are cut to their first 12 plus "..", so "Camera Roll
			// Backups" shows as "Camera Roll ..".
			albumName.setText(name.length() > 12 ? name.substring(0, 12) + ".." : name);
			nosOfItems.setText(videos.size() + " Video(s)");
			ImageView thumbView = (ImageView) convertView.findViewById(R.id.imageButton1);
			thumbView.setLayoutParams(itemParams);
			thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The thumbnail is loaded from the first path in the bucket's list, with error_image
			// shown while loading and if the load fails.
			Glide.with(context).load(videos.get(0)).centerCrop().placeholder(R.drawable.error_image).error(R.drawable.error_image).into(thumbView);
			return convertView;
		}
	}
}
