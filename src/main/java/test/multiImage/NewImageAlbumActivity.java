/*
 * Lists image buckets by reading the bucket name of every image in MediaStore on a background
 * task, then fills the album grid once the list is back on the main thread. A tap opens the photo
 * picker for that bucket name with request code 555, and only a RESULT_OK reply to that code is
 * forwarded to this activity's caller before it finishes. onCreate also sets the static instance,
 * isTablet and isLandscape fields, which stay set after this activity is gone.
 */
package test.multiImage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import calculator.applock.AppLockUtils;

import hider.calculator.photovault.R;

import java.util.ArrayList;

/**
 * Shows the gallery's image albums. An album opens NewImagePhotoActivity, and the paths picked
 * there are handed back to the caller under "paths" with RESULT_OK.
 */
public class NewImageAlbumActivity extends Activity implements AdapterView.OnItemClickListener {
	public static NewImageAlbumActivity instance;
	public static boolean isTablet, isLandscape;
	final int photoRequestCode = 555;
	ArrayList<ImageItem> albums = new ArrayList<ImageItem>();
	GridView gridView;

	/**
	 * Returns one entry per bucket name, in the order of each bucket's newest image. The entries
	 * have isFile false, so AlbumAdapter queries their count and thumbnail.
	 */
	private ArrayList<ImageItem> loadAlbums() {
		ArrayList<ImageItem> albumList = new ArrayList<ImageItem>();
		ArrayList<String> names = new ArrayList<String>();
		// Any exception from the query or the cursor is caught and printed, so the screen gets
		// whatever albums were collected before the failure, possibly none.
		try {
			Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null,
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			while (c.moveToNext()) {
				String name = c.getString(0);
				// Rows with a null bucket name are skipped, and a later row for a known name adds
				// nothing, so each album appears once at the place of its first row.
				if (name != null && !names.contains(name)) {
					names.add(name);
					albumList.add(new ImageItem(null, false, name, false));
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return albumList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance overwrites the static reference, so it always points at the most
		// recently created album screen.
		instance = this;
		Configuration config = getResources().getConfiguration();
		// Only the size bits of screenLayout are compared, so both the large and the xlarge size
		// classes count as tablets.
		isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		setContentView(R.layout.activity_image_album);
		AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
		((TextView) findViewById(R.id.tvAlbumTitle)).setTypeface(AppLockUtils.typeface);
		findViewById(R.id.rlAlbumBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		gridView = (GridView) findViewById(R.id.gvAlbums);
		gridView.setOnItemClickListener(this);
		// Until onPostExecute runs, albums is empty and the grid has no adapter, so no album can
		// be tapped before the list is loaded.
		new AsyncTask<Void, Void, ArrayList<ImageItem>>() {
			@Override
			protected ArrayList<ImageItem> doInBackground(Void... voids) {
				return loadAlbums();
			}

			@Override
			protected void onPostExecute(ArrayList<ImageItem> result) {
				albums = result;
				// The empty-state text is only ever shown here, never hidden again, since the list
				// is loaded once per activity instance.
				if (albums.isEmpty()) {
					findViewById(R.id.tvNoAlbum).setVisibility(View.VISIBLE);
				}
				gridView.setAdapter(new AlbumAdapter(NewImageAlbumActivity.this, albums, false));
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getApplicationContext(), NewImagePhotoActivity.class);
		// position indexes the same albums list the AlbumAdapter was built from, so the tapped
		// cell and the passed name match.
		intent.putExtra("albumName", albums.get(position).name);
		startActivityForResult(intent, photoRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or any other request code leaves this screen open, so the user can
		// choose another album.
		if (requestCode == photoRequestCode && resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("paths", data.getStringArrayListExtra("paths"));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
