/*
 * Builds its own list of image files from the static MainActivity.items, and a ViewPager adapter
 * that makes one zoomable PhotoView per entry, loaded through Glide. A Runnable posted on the
 * Handler moves the pager one page per interval. stopSlideshow clears it, and it is called on
 * pause, before unhide or delete, and at the last page. Delete and unhide call
 * MainActivity.instance with the item's index in MainActivity.items, then removeShown drops the
 * same item from the local list and refreshes the pager.
 */
package hider.calculator.photovault;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import calculator.applock.AppLockUtils;

import com.bumptech.glide.Glide;
import com.vault.paths.AppPaths;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows the images of the folder MainActivity lists, starting at the tapped row
 * (MainActivity.lastPosition). Swipe moves between them, PhotoView zooms, the slideshow advances
 * every "interval" seconds, and delete / unhide act on the shown image through MainActivity.
 */
public class ViewImageActivity extends Activity implements OnClickListener {
    ArrayList<FileItem> images = new ArrayList<FileItem>();
    ViewPager viewPager;
    ImagePagerAdapter pagerAdapter;
    TextView nameView, slideshowButton;
    Handler handler = new Handler();
    int interval;
    boolean slideshowRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // interval is in seconds (default 2) and is multiplied by 1000 where the steps are posted.
        interval = prefs.getInt("interval", 2);

        // Only image files are kept, so a row's position in MainActivity.items can differ from its
        // page; the tapped row's page is the size of images when that row is reached. Example:
        // rows [folder, image A, video, image B] with lastPosition 3 give images [A, B] and
        // startPage 1. If the tapped row is not an image, startPage stays 0.
        int startPage = 0;
        for (int i = 0; i < MainActivity.items.size(); i++) {
            FileItem item = MainActivity.items.get(i);
            if (item.isFile && item.type == AppPaths.IMAGE_TYPE) {
                if (i == MainActivity.lastPosition) {
                    startPage = images.size();
                }
                images.add(item);
            }
        }

        nameView = (TextView) findViewById(R.id.tvImageName);
        nameView.setTypeface(AppLockUtils.typeface);
        nameView.setText(getIntent().getStringExtra("name"));
        slideshowButton = (TextView) findViewById(R.id.tvSlideshow);
        slideshowButton.setOnClickListener(this);
        findViewById(R.id.tvDeleteImage).setOnClickListener(this);
        findViewById(R.id.tvUnhideImage).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.vpImages);
        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // setCurrentItem runs before the listener is added, so the opening page shows the name
        // from the "name" extra; later pages take displayName.
        viewPager.setCurrentItem(startPage);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                nameView.setText(images.get(position).displayName);
            }
        });
    }

    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            // dontAnimate turns off Glide's fade into the PhotoView, and a file that fails to load
            // shows error_image.
            Glide.with(ViewImageActivity.this).load(new File(images.get(position).filePath)).dontAnimate()
                    .error(R.drawable.error_image).into(photoView);
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a delete or unhide, so none keeps its old place.
            return POSITION_NONE;
        }
    }

    /**
     * Advances one image per interval and stops after the last one.
     */
    Runnable slideshowStep = new Runnable() {
        @Override
        public void run() {
            // On the last page, or when there is only one image, the slideshow ends instead of
            // wrapping around.
            if (viewPager.getCurrentItem() < images.size() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                handler.postDelayed(slideshowStep, interval * 1000L);
            } else {
                stopSlideshow();
            }
        }
    };

    void stopSlideshow() {
        slideshowRunning = false;
        handler.removeCallbacks(slideshowStep);
        slideshowButton.setText("Slideshow");
    }

    /**
     * Drops the shown image from the pager once MainActivity has been asked to delete or restore
     * it; the viewer closes when no image is left.
     */
    void removeShown() {
        images.remove(viewPager.getCurrentItem());
        if (images.isEmpty()) {
            finish();
            return;
        }
        // Because the adapter returns POSITION_NONE, this call rebuilds every page from the
        // shortened list.
        pagerAdapter.notifyDataSetChanged();
        nameView.setText(images.get(viewPager.getCurrentItem()).displayName);
    }

    @Override
    public void onClick(View v) {
        // The guard stops images.get from failing if a click arrives when no image is left.
        if (images.isEmpty()) {
            return;
        }
        // shown is final, so the confirm listener acts on the image that was on screen when delete
        // was tapped.
        final FileItem shown = images.get(viewPager.getCurrentItem());
        switch (v.getId()) {
            case R.id.tvSlideshow:
                if (slideshowRunning) {
                    stopSlideshow();
                } else {
                    slideshowRunning = true;
                    slideshowButton.setText("Stop");
                    // The first advance waits a full interval, and each step then posts the next
                    // one.
                    handler.postDelayed(slideshowStep, interval * 1000L);
                }
                break;
            case R.id.tvUnhideImage:
                stopSlideshow();
                // indexOf finds the row by reference, since images holds the same FileItem objects
                // taken from MainActivity.items.
                MainActivity.instance.restoreItem(MainActivity.items.indexOf(shown));
                removeShown();
                break;
            case R.id.tvDeleteImage:
                stopSlideshow();
                final Dialog deleteDialog = new Dialog(this, R.style.CustomDialogTheme);
                View promptView = getLayoutInflater().inflate(R.layout.delete_dialog, null);
                ((TextView) promptView.findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
                ((TextView) promptView.findViewById(R.id.tv_dialogText)).setTypeface(AppLockUtils.typeface);
                deleteDialog.setContentView(promptView);
                promptView.findViewById(R.id.rlConfirm).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                        MainActivity.instance.deleteItem(MainActivity.items.indexOf(shown));
                        removeShown();
                    }
                });
                promptView.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });
                deleteDialog.show();
                break;
        }
    }

    @Override
    protected void onPause() {
        // Stopping on pause removes the pending step, so no page change is posted while the screen
        // is hidden.
        stopSlideshow();
        super.onPause();
    }
}
