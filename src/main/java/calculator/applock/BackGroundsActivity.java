/*
 * Shows a grid of lock-screen backgrounds from three sources: images in the "bg" asset folder,
 * files already stored under the BackGround directory in internal storage, and an online list
 * delivered through ListCallback. Tapping an item whose downloaded flag is false passes its path
 * to BackgroundDownloader, and DownloadCallback then points that item at the local copy. Tapping a
 * downloaded item decodes it at screen size, and saveBitmap writes it to lock_bg.jpg in the files
 * directory. A gallery button, hidden when the screen is opened with fromLock, picks an image and
 * hands its file path to CropBgActivity instead.
 */
package calculator.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.online.backgrounds.BackgroundDownloader;
import com.online.backgrounds.BackgroundListCallback;
import com.online.backgrounds.BackgroundListLoader;

import backgrounds.BackgroundItem;
import hider.calculator.photovault.CropBgActivity;
import hider.calculator.photovault.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BackGroundsActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Asset subfolder listed in onCreate and also given to the adapter; it is always "bg".
	 */
	String assetFolder;
	ArrayList<BackgroundItem> items = new ArrayList<BackgroundItem>();
	BackgroundAdapter adapter;
	/**
	 * Local folder for downloaded backgrounds, built from getFilesDir() plus "/BackGround";
	 * onDownloaded and ListCallback both build local paths as this folder plus a file name.
	 */
	String backgroundDir;
	/**
	 * Position of the latest tap on an item that is not yet downloaded, copied by each new
	 * DownloadCallback when it is constructed.
	 */
	private int clickedPosition;
	SharedPreferences.Editor editor;
	SharedPreferences prefs;
	private InterstitialAd interstitialAd;
	boolean fromLock;
	/**
	 * This first instance is built while clickedPosition is still 0; onItemClick builds a fresh
	 * one before every download.
	 */
	private BackgroundDownloader.DownloadListener downloadListener = new DownloadCallback();
	private BackgroundListCallback listCallback = new ListCallback();
	/**
	 * Absolute paths of the files found in backgroundDir during onCreate; ListCallback checks
	 * against them so that an online entry already stored locally is not added twice.
	 */
	ArrayList<String> savedPaths = new ArrayList<String>();

	/**
	 * Turns a gallery content Uri into a file path by reading the MediaStore DATA column of the
	 * first row; with no cursor it falls back to uri.getPath(), and a null Uri gives null.
	 * Exceptions raised here are caught in onActivityResult, which then shows the error toast and
	 * closes the screen.
	 */
	public String getPathFromUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		return uri.getPath();
	}

	class PickImageClick implements View.OnClickListener {
		public void onClick(View view) {
			// Request code 1001 is the one onActivityResult expects for a gallery pick.
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1001);
		}
	}

	class BackClick implements View.OnClickListener {
		public void onClick(View view) {
			onBackPressed();
		}
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 into files/lock_bg.jpg on a background thread,
	 * replacing any earlier file. The task returns true only if compress reports success and close
	 * does not throw; an IOException yields false.
	 */
	public void saveBitmap(final Bitmap bitmap) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				FileOutputStream out;
				try {
					out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
					boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					return saved;
				} catch (IOException e) {

					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPreExecute() {
				Toast.makeText(BackGroundsActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				// A failed write claims nothing: the screen stays open for another choice.
				if (!saved)
					return;
				Toast.makeText(BackGroundsActivity.this, "Lock Background has been set", Toast.LENGTH_LONG).show();

				// With fromLock, the caller receives RESULT_OK with an empty Intent; otherwise the
				// user gets a toast instead of a result.
				if (fromLock)
					setResult(RESULT_OK, new Intent());
				else
					Toast.makeText(BackGroundsActivity.this.getApplicationContext(), "Applock background changed", Toast.LENGTH_LONG).show();

				BackGroundsActivity.this.finish();
				// interstitialAd stays null unless the hideAd preference is explicitly false, so
				// the ad is shown only in that case and only if it finished loading.
				if (interstitialAd != null) {
					if (interstitialAd.isLoaded())
						interstitialAd.show();
				}
			}
		};
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// First stage of the gallery path: the picked image is resolved to a file path and sent to
		// the crop screen, not to saveBitmap.
		if (resultCode == RESULT_OK && requestCode == 1001 && data != null) {
			String errorMsg = "Error setting gallry background\n try again";
			try {
				Uri selectedImageUri = data.getData();
				String imgPath = getPathFromUri(selectedImageUri);
				Intent cropper = new Intent(getApplicationContext(), CropBgActivity.class);
				cropper.putExtra("path", imgPath);
				startActivityForResult(cropper, 5565);

				// Returning here skips the error toast. Any exception while resolving the path or
				// launching the crop screen falls through to the toast and finish below.
				return;
			} catch (Exception e) {
			}
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			finish();
		} else if (requestCode == 5565 && resultCode == RESULT_OK) {
			Toast.makeText(this, "Lock Background has been set", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_back_grounds);

		this.findViewById(R.id.head).setBackgroundColor(this.getResources().getColor(R.color.toolbar_color_unselected));
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();
		if (!prefs.getBoolean("hideAd", true)) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getResources().getString(R.string.intertitial_setting_sound_vibrate));
			interstitialAd.loadAd(new AdRequest.Builder().build());
		}
		fromLock = getIntent().getBooleanExtra("fromLock", false);
		AppLockUtils.applyNightMode(this.findViewById(R.id.viewNightMode));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored in static AppLockUtils fields; onItemClick reads them as the target decode size.
		AppLockUtils.screenWidth = dm.widthPixels;
		AppLockUtils.screenHeight = dm.heightPixels;

		assetFolder = "bg";

		TextView tv = (TextView) findViewById(R.id.textView1);
		GridView gv = (GridView) findViewById(R.id.gridView1);
		try {

			AssetManager am = getAssets();
			for (String path : am.list(assetFolder))
				items.add(new BackgroundItem("file:///android_asset/" + assetFolder + "/" + path, null, true));
		} catch (IOException e) {
			e.printStackTrace();
		}
		backgroundDir = getFilesDir().getAbsolutePath() + "/BackGround";
		File dir = new File(backgroundDir);
		if (!dir.exists()) {
			// Creates the folder first, so a fresh install lists an empty directory rather than a
			// missing one.
			dir.mkdirs();
		}
		File[] files = dir.listFiles();
		for (File file : files) {
			savedPaths.add(file.getAbsolutePath());
			items.add(new BackgroundItem(file.getAbsolutePath(), null, true));
		}
		adapter = new BackgroundAdapter(this, items, assetFolder);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(this);

		// The loader is not kept. Its results arrive through listCallback, which appends to
		// items.
		new BackgroundListLoader(this, "applock", listCallback);

		findViewById(R.id.rlBack).setOnClickListener(new BackClick());
		if (fromLock)
			findViewById(R.id.rlBtnGallery).setVisibility(View.GONE);
		else
			findViewById(R.id.rlBtnGallery).setOnClickListener(new PickImageClick());

	}

	/**
	 * Merges the online list into items. onLoadFailed does nothing, so the grid keeps only the
	 * local entries.
	 */
	class ListCallback implements BackgroundListCallback {

		@Override
		public void onLoadFailed() {

		}

		@Override
		public void onListLoaded(ArrayList<?> list) {
			Log.d("main", "size:" + items.size() + " aplist size: " + list.size());
			for (BackgroundItem bi : (ArrayList<BackgroundItem>) list) {

				// For example, an online entry whose path ends in "bg7.jpg" is skipped when
				// "<files>/BackGround/bg7.jpg" was found at startup.
				if (!savedPaths.contains(backgroundDir + "/" + new File(bi.path).getName())) {
					items.add(bi);
				}
			}
			Log.d("main", "size1:" + items.size());
			adapter.notifyDataSetChanged();
		}
	}

	class DownloadCallback implements BackgroundDownloader.DownloadListener {
		// Each download gets its own callback, which keeps the position tapped for it; a later
		// tap overwrites clickedPosition.
		final int position = clickedPosition;

		@Override
		public void onDownloaded() {
			// Rewrites the tapped item in place: it is marked downloaded and its path becomes
			// backgroundDir plus the file name of the remote path (a path ending "bg3.jpg" becomes
			// "<files>/BackGround/bg3.jpg"). The next tap on it then takes the decode-and-save
			// branch of onItemClick.
			BackgroundItem bi = items.get(position);
			bi.downloaded = true;
			bi.path = backgroundDir + "/" + new File(bi.path).getName();
			bi.thumb = null;
			adapter.notifyDataSetChanged();
			Toast.makeText(getApplicationContext(), "Select again to apply background", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onDownloadFailed() {

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent1, final View view, int position, long id) {

		BackgroundItem bi = items.get(position);
		if (!bi.downloaded) {
			clickedPosition = position;
			downloadListener = new DownloadCallback();
			new BackgroundDownloader(this, downloadListener).download(bi.path);
		} else {
			Bitmap bm = null;
			// Asset entries are loaded by their "bg/<name>" asset path and other entries by file
			// path. Both are decoded at screen width and screen height minus 100, for example 1080
			// by 1820 on a 1080 by 1920 display.
			if (bi.path.contains("android_asset"))
				bm = AppLockUtils.loadAssetBackground(getApplicationContext(), items.get(position).path.replace("file:///android_asset/", ""),
						AppLockUtils.screenWidth, AppLockUtils.screenHeight - 100);
			else
				bm = AppLockUtils.loadFileBackground(bi.path, AppLockUtils.screenWidth, AppLockUtils.screenHeight - 100);

			saveBitmap(bm);
		}
	}

	@Override
	protected void onPause() {
		// Swaps in this screen's custom transition animations whenever it pauses or resumes.
		overridePendingTransition(android.R.anim.fade_in, R.anim.slideout);
		super.onPause();
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
