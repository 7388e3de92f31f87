/*
 * Binds a list of ImageItem entries to album grid cells. Each cell shows a name cut to 12
 * characters, a square thumbnail and a toggle tied to the item's selected flag. The cell size is
 * worked out once in the constructor from the screen size in AppPaths. For album entries, getView
 * calls countImages, which queries MediaStore for that bucket and leaves the newest image's path
 * in thumbPath for Glide to load straight after. Toggle changes are written back through
 * CheckChangeListener, using the position stored in the button's tag.
 */
package test.multiImage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import calculator.applock.AppLockUtils;

import com.vault.paths.AppPaths;

import hider.calculator.photovault.R;

import java.util.List;

@SuppressLint("NewApi")
public class AlbumAdapter extends BaseAdapter {
	LayoutInflater inflater;
	/**
	 * This value is applied to every toggle on each bind; it starts as GONE and nothing in this
	 * class changes it.
	 */
	int checkVisibility = View.GONE;
	ImageView thumbView;
	String thumbPath;
	List<ImageItem> albums;
	int screenHeight = AppPaths.screenHeight;
	int screenWidth = AppPaths.screenWidth;
	Context context;
	ToggleButton checkBox;
	boolean multiSelect;
	android.widget.RelativeLayout.LayoutParams itemParams;

	public AlbumAdapter(Context context, List<ImageItem> albums, boolean multiSelect) {
		this.albums = albums;
		this.multiSelect = multiSelect;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		// AppPaths values below 1 are replaced by 720x1280, so unset screen data still gives a
		// usable size; for example, width 0 becomes 720, and 720*120/720 gives 120 px.
		screenWidth = screenWidth < 1 ? 720 : screenWidth;
		screenHeight = screenHeight < 1 ? 1280 : screenHeight;
		// Thumbnail side: tablet or landscape scales with height, e.g. 1920*150/1280 = 225 px;
		// otherwise with width, e.g. 400*110/720 = 61 px after integer division, or 1080*120/720 =
		// 180 px.
		if (NewImageAlbumActivity.isTablet || NewImageAlbumActivity.isLandscape)
			itemParams = new RelativeLayout.LayoutParams((screenHeight * 150 / 1280), (screenHeight * 150 / 1280));
		else if (screenWidth < 330)
			itemParams = new RelativeLayout.LayoutParams((screenWidth * (110) / 720), (screenWidth * (110) / 720));
		else if (screenWidth < 490)
			itemParams = new RelativeLayout.LayoutParams((screenWidth * (110) / 720), (screenWidth * (110) / 720));
		else
			itemParams = new RelativeLayout.LayoutParams((screenWidth * (120) / 720), (screenWidth * (120) / 720));
		itemParams.setMargins(2, 2, 2, 2);
	}

	/**
	 * Counts the images whose bucket name equals albumName, newest first by DATE_TAKEN, and stores
	 * column index 1 of the first row in thumbPath as a side effect. On any exception it prints
	 * the trace and returns the count assigned so far, normally 0.
	 */
	private int countImages(String albumName) {
		int count = 0;
		try {
			Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[] { albumName },
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			if (c.getCount() > 0) {
				c.moveToFirst();
				thumbPath = c.getString(1);
				count = c.getCount();
				c.close();
			} else {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The position comes from the tag set in getView, so a recycled view writes to the
			// item it currently shows.
			int position = (Integer) buttonView.getTag();
			albums.get(position).setSelected(isChecked);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.raw_item_album, null);
		}
		TextView albumName = (TextView) convertView.findViewById(R.id.textView1);
		albumName.setTypeface(AppLockUtils.typeface);
		TextView nosOfItems = (TextView) convertView.findViewById(R.id.textView2);
		nosOfItems.setTypeface(AppLockUtils.typeface);
		checkBox = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
		checkBox.setVisibility(checkVisibility);
		checkBox.setOnCheckedChangeListener(new CheckChangeListener());
		String nm = albums.get(position).name;
		// Names longer than 12 characters are cut and given two dots: "Summer Holidays" becomes
		// "Summer Holid..".
		if (nm.length() > 12) {
			nm = nm.substring(0, 12) + "..";
		}
		albumName.setText(nm);
		albumName.setTypeface(AppLockUtils.typeface);
		thumbView = (ImageView) convertView.findViewById(R.id.imageButton1);
		thumbView.setLayoutParams(itemParams);
		thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Entries with isFile false are album buckets, so their count and thumbnail come from a
		// fresh query on each bind.
		if (!albums.get(position).isFile) {
			albumName.setVisibility(View.VISIBLE);
			int count = countImages(albums.get(position).name);
			nosOfItems.setText(count + " Image(s)");
			// This relies on thumbPath having just been set by countImages above, so those two
			// calls must stay in this order; disk caching is turned off.
			com.bumptech.glide.Glide.with(context).load(thumbPath).centerCrop().placeholder(R.drawable.error_image).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).error(R.drawable.error_image).into(thumbView);
		} else {
			if (albums.get(position).direct) {
				com.bumptech.glide.Glide.with(context).load(albums.get(position).path).centerCrop().error(R.drawable.error_image).crossFade().into(thumbView);
			} else {
				com.bumptech.glide.Glide.with(context).load(albums.get(position).path).centerCrop().placeholder(R.drawable.error_image).error(R.drawable.error_image).into(thumbView);
			}
		}
		// The tag must be set before setChecked, because setChecked can fire the listener added
		// above and that listener reads this tag, so the stored state lands on the current item
		// and not on the one the recycled view showed before.
		checkBox.setTag(position);
		checkBox.setChecked(albums.get(position).selected);
		return convertView;
	}
}
