/*
 * Lists the photos IntruderPhotoRemover reports, each a three-string array of image path, time and
 * app name, drawn by the inner adapter with Glide. Opening the screen clears "isNew". A tap sends
 * one photo's fields and its list position to ExpandIntruderActivity; that position is what
 * removeItem later gets back, so it is only valid while photos keeps its order and length.
 */
package hider.calculator.photovault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The intruder photos taken by the lock screen, newest first, with time and app. A tap opens
 * ExpandIntruderActivity, which deletes through removeItem.
 */
public class AppIntruderActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer screen created before an older one is destroyed keeps its reference.
     */
    public static AppIntruderActivity instance;
    /**
     * Each entry is {path, time, app name}, read by index 0, 1 and 2 here and in onItemClick; the
     * list order is the order getPhotos returns.
     */
    ArrayList<String[]> photos;
    PhotoListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intruder);
        instance = this;
        // The new photos are seen now, so the vault stops opening this screen by itself.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isNew", false).apply();

        photos = new IntruderPhotoRemover(getApplicationContext()).getPhotos();
        adapter = new PhotoListAdapter();
        ListView list = (ListView) findViewById(R.id.intruderList);
        list.setEmptyView(findViewById(R.id.intruderEmpty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        findViewById(R.id.intruderBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Drops only the list entry at that index, not the file, then redraws; e.g. removing position
     * 1 of three rows shifts the old third row to position 1.
     */
    public void removeItem(int position) {
        photos.remove(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] photo = photos.get(position);
        Intent intent = new Intent(getApplicationContext(), ExpandIntruderActivity.class);
        intent.putExtra("path", photo[0]);
        intent.putExtra("time", photo[1]);
        intent.putExtra("appName", photo[2]);
        // The same index removeItem expects when this photo is deleted.
        intent.putExtra("pos", position);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    class PhotoListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.raw_item_intruder, parent, false);
            String[] photo = photos.get(position);
            ((TextView) convertView.findViewById(R.id.tvIntruderTime)).setText(photo[1]);
            ((TextView) convertView.findViewById(R.id.tvIntruderApp)).setText(photo[2]);
            // Glide loads the file off the main thread into the row's image, centre-cropped; on a
            // recycled row the new request replaces the one still pending for that view.
            Glide.with(AppIntruderActivity.this).load(photo[0]).centerCrop().into((ImageView) convertView.findViewById(R.id.ivIntruderPhoto));
            return convertView;
        }
    }
}
