/*
 * Loads the image in the background behind a progress dialog, then places a fixed-ratio crop view
 * over the layout. A null load shows a message and closes the screen. The save menu item passes
 * the cropped bitmap to saveBackground, which compresses it off the UI thread. The screen then
 * always closes, with RESULT_OK set only if the write succeeded.
 */
package hider.calculator.photovault;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import calculator.applock.AppLockUtils;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image named by the "path" intent extra to a fixed 5:8 frame. The result is written to
 * lock_bg.jpg in the app's internal files directory, and once it is written the screen returns
 * RESULT_OK.
 */
public class CropBgActivity extends AppCompatActivity {

    /**
     * Built in code once the image loads, and null until then; the save menu item checks it before
     * use.
     */
    CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_bg);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Loading starts at once; the dialog shown in onPreExecute blocks the screen until the
        // bitmap arrives.
        new LoadImageTask().execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_bg, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_save && cropView != null) {
            // Until the image has loaded there is nothing to crop, and the tap is ignored.
            saveBackground(cropView.getCroppedImage());
        }
        // Both handled items still return the superclass's result.
        return super.onOptionsItemSelected(item);
    }


    /**
     * The bitmap is held by the anonymous task until doInBackground writes it.
     */
    public void saveBackground(Bitmap bitmap) {

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                Toast.makeText(CropBgActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // try-with-resources closes the stream on success and on failure. An IOException,
                // or compress() returning false, yields false.
                try (FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"))) {
                    // JPEG at quality 100, overwriting any earlier lock_bg.jpg. onPostExecute
                    // reports RESULT_OK only when the write succeeded.
                    return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // doInBackground returns only true or false, never null, so the unboxing here is
                // sound. When the save fails, finish() runs with no result set, and the caller
                // receives RESULT_CANCELED.
                if (saved)
                    setResult(RESULT_OK);
                finish();
            }
        }.execute();

    }

    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Created when the task object is built in onCreate, so it is bound to this activity.
         */
        ProgressDialog dialog = new ProgressDialog(CropBgActivity.this);

        @Override
        protected Bitmap doInBackground(Void... params) {

            // Passes the target size to loadFileBackground: screen width, and screen height less
            // 100 px. Both are read from static fields in AppLockUtils, so they hold whatever was
            // stored there before this screen opened.
            Bitmap bitmap = AppLockUtils.loadFileBackground(getIntent().getStringExtra("path"),
                    AppLockUtils.screenWidth, AppLockUtils.screenHeight - 100);
            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("please wait..");
            dialog.show();
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {

            super.onPostExecute(bitmap);
            // Dismissed before either branch, so the dialog never outlives a failed load.
            dialog.dismiss();
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), "could not find image", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            cropView = new CropImageView(getApplicationContext());
            cropView.setImageBitmap(bitmap);
            cropView.setBackgroundColor(Color.BLACK);
            // With 5:8 fixed, dragging the crop frame keeps height at 1.6 times width.
            cropView.setAspectRatio(5, 8);
            cropView.setFixedAspectRatio(true);
            // addContentView places the crop view on top of the existing layout, filling it,
            // rather than replacing that layout.
            addContentView(cropView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
