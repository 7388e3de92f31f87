/*
 * Brings photos, videos, notes and new folders into the vault folder AppPaths.rootPath. onClick
 * either opens a camera, video recorder, picker or note editor for a result, or shows a
 * folder-name dialog, and onActivityResult then picks its branch by request code. A camera photo
 * is turned upright from its EXIF tag and moved on the UI thread, while picked images, picked
 * videos and recorded videos are moved off it by ImageMoveTask or VideoMoveTask. After each move
 * scanMediaFile drops the old path from the MediaStore, and for camera shots and recordings the
 * newest gallery file is deleted too if it is only minutes old. Both tasks share isMoving with
 * onBackPressed so the screen cannot be left mid-move, and each successful path sets RESULT_OK and
 * finishes.
 */
package hider.calculator.photovault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import calculator.applock.AppLockUtils;
import calculator.applock.MessageUtils;
import com.vault.paths.AppPaths;
import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import test.multiImage.NewImageAlbumActivity;
import test.multiVideo.NewVideoAlbumActivity;

/**
 * Serves as the click listener for all six import tiles, so onClick tells them apart by view id.
 */
public class ImportActivity extends Activity implements OnClickListener {

    /**
     * Set in onCreate. The camera branch uses it as the Context for a Toast, and VideoMoveTask
     * uses it to load an animation.
     */
    public static ImportActivity currentActivity;
    /**
     * Each code pairs one startActivityForResult call with its branch in onActivityResult, so the
     * five codes only need to differ from one another.
     */
    public final int noteRequestCode = 147;
    int galleryRequestCode = 333;
    int cameraRequestCode = 111;
    int videoRecordRequestCode = 222;
    int videoGalleryRequestCode = 444;
    PowerManager powerManager;
    /**
     * Set true in each task's onPreExecute and false in its onPostExecute; while true,
     * onBackPressed shows a notice instead of leaving.
     */
    boolean isMoving;
    TelephonyManager telephonyManager;
    private SharedPreferences preferences;
    private AdView adView;

    /**
     * Maps the standard EXIF orientation values 1 to 8 onto a Matrix that turns the stored pixels
     * upright, e.g. 6 rotates by 90 degrees and 3 by 180, while 2, 4, 5 and 7 also mirror
     * horizontally. Value 1 and any unknown value return the same bitmap untouched.
     */
    private Bitmap applyExifOrientation(Bitmap bitmap, int exifOrientation) {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case 1:
                return bitmap;
            case 2:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case 3:
                matrix.setRotate(180.0f);
                break;
            case 4:
                matrix.setRotate(180.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 5:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 6:
                matrix.setRotate(90.0f);
                break;
            case 7:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case 8:
                matrix.setRotate(-90.0f);
                break;
            default:
                return bitmap;
        }
        // Filtering is on (last argument true) to smooth the turned pixels. On OutOfMemoryError
        // the method returns null, and the camera branch treats null as a failed import.
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            showToast("Error, Try again ");
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake so a long move is not cut short by the display sleeping;
        // onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_import);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is true, so an ad is requested only when hideAd has been stored as false;
        // otherwise adView stays null.
        if (!preferences.getBoolean("hideAd", true)) {
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // The ad container rl_ad is made visible only once an ad has actually loaded, through
            // AdVisibilityListener.
            adView.setAdListener(new AdVisibilityListener());
        }
        currentActivity = this;

        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.header).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        findViewById(R.id.ll_camera).setOnClickListener(this);
        findViewById(R.id.ll_gallery).setOnClickListener(this);
        findViewById(R.id.ll_create_folder).setOnClickListener(this);
        findViewById(R.id.ll_create_text).setOnClickListener(this);
        findViewById(R.id.ll_record_video).setOnClickListener(this);
        findViewById(R.id.ll_vide_gallery).setOnClickListener(this);
        // Goes through onBackPressed rather than finish, so the header back button also respects
        // the isMoving guard.
        findViewById(R.id.rlBack).setOnClickListener(new BackButtonListener());

        ((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView5)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView6)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView7)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView8)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView9)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView10)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView11)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView12)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView13)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView14)).setTypeface(AppLockUtils.typeface);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, camera or editor returns here without finishing, leaving the user on
        // this screen.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == cameraRequestCode) {
            // Must match the path launchCamera passed as EXTRA_OUTPUT, since the camera app wrote
            // the full-size photo there.
            String path = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName()
                    + "/tmp_image.jpg";
            File tmpImageFile = new File(path);
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A missing tag, or a file whose EXIF could not be read, gives 0, which falls to the
            // default branch in applyExifOrientation and leaves the image unrotated.
            int orientation = exif == null ? 0 : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            // Decode a downsampled bitmap and save it rotated to its EXIF orientation
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Two-pass decode: the first pass reads only the size, from which inSampleSize is
            // chosen to fit the screen less 100 pixels of height, so the second pass loads a
            // smaller bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = AppLockUtils.calculateInSampleSize(options, AppPaths.screenWidth,
                    AppPaths.screenHeight - 100);
            options.inJustDecodeBounds = false;

            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
                // A photo that cannot be decoded, or turned (applyExifOrientation then shows the
                // error), is not taken in: the screen stays open to try again.
                if (bitmap != null)
                    bitmap = applyExifOrientation(bitmap, orientation);
                else
                    showToast("Error, Try again ");
                if (bitmap == null)
                    return;
                // The rotated bitmap is written back over the temp file at JPEG quality 100, so
                // the file that gets moved carries the rotation in its pixels.
                FileOutputStream out = new FileOutputStream(tmpImageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Names the photo Image-<current millis>.jpg, so two shots taken in different
            // milliseconds never collide.
            String filePhoto = "Image-" + System.currentTimeMillis() + ".jpg";
            File pictureFile = null;
            Log.d("sure", String.valueOf(AppPaths.rootPath));
            pictureFile = new File(AppPaths.rootPath, filePhoto);
            if (AppPaths.rootPath != null) {

                // Use Apache IO library to move files
                try {
                    // Apache Commons IO moveFile renames the file, or copies then deletes it
                    // across file systems, and throws FileExistsException if the target already
                    // exists.
                    FileUtils.moveFile(tmpImageFile, pictureFile);

                    // Removes any gallery row still pointing at the temp path, since that file no
                    // longer exists after the move.
                    scanMediaFile(tmpImageFile, "image/*");

                } catch (IOException e) {
                    Log.d("main", "Exception Moving file: " + e);
                    // The photo is not in the folder: no success is reported and the gallery is
                    // left as it is.
                    showToast("Error, Try again ");
                    return;
                }
            } else {
                Toast.makeText(currentActivity, "Error, Try again ", Toast.LENGTH_LONG).show();
                return;
            }
            setResult(RESULT_OK);

            // Delete last item from media store
            Uri uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final String[] imageColumns = {
                    MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.Media.MIME_TYPE
            };
            final String imageOrderBy = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";

            Cursor c = getContentResolver().query(uriImages, imageColumns, null, null, imageOrderBy);
            try {
                if (c != null) {
                    // An empty cursor makes getString throw, and the catch below swallows it, so
                    // the import still finishes.
                    c.moveToFirst();
                    @SuppressWarnings("deprecation")
                    String lastImagePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                    // Both times are truncated to whole minutes before subtracting, e.g. now at
                    // minute 602.9 and the file at minute 600.1 give 602 - 600 = 2, which is under
                    // 3.
                    long diffInMin = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis())
                            - TimeUnit.MILLISECONDS.toMinutes(new File(lastImagePath).lastModified());

                    // The choice rests only on age, so whatever image is newest and under 3
                    // minutes old is deleted from disk, then scanMediaFile removes its row.
                    if ((int) diffInMin < 3)
                    {
                        File file = new File(lastImagePath);
                        file.delete(); // Deleting from media store
                        scanMediaFile(file, "image/*");
                    }
                }
            } catch (Exception e) {
            } finally {
                if (c != null)
                    c.close();
            }

        } else if (requestCode == galleryRequestCode) {
            // The picker returns its selection as the "paths" string list. ImageMoveTask finishes
            // the screen itself, so this branch returns before the shared finish.
            ImageMoveTask moveTask = new ImageMoveTask(data.getStringArrayListExtra("paths"));
            moveTask.execute();
            return;
        } else if (requestCode == videoRecordRequestCode) {
            try {
                // The recorder returns a content Uri in data. Its bytes are copied in 1024-byte
                // chunks into tmp_video.mp4 in the app's external data folder, so VideoMoveTask
                // can work on a plain file.
                AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                FileInputStream fi = videoAsset.createInputStream();
                File src = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName());
                if (!src.exists())
                    src.mkdirs();
                FileOutputStream fo = new FileOutputStream(new File(src, "tmp_video.mp4"));
                byte[] buf = new byte[1024];
                int len;
                try {
                    while ((len = fi.read(buf)) > 0) {
                        fo.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    fi.close();
                    fo.close();
                    videoAsset.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            File videoFile =
                    new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName()
                            + "/tmp_video.mp4");
            String fileVideo = "Video-" + System.currentTimeMillis() + ".mp4";
            File videoTargetFile = new File(AppPaths.rootPath, fileVideo);
            // With no vault folder the recording stays in the temp file and the screen stays open.
            if (AppPaths.rootPath == null) {
                return;
            }
            // The final true makes onPostExecute also delete the newest gallery video, which the
            // recorder itself saved.
            VideoMoveTask moveTask = new VideoMoveTask(videoFile, videoTargetFile, fileVideo, true);
            moveTask.execute();
            return;

        } else if (requestCode == videoGalleryRequestCode) {
            VideoMoveTask moveTask = new VideoMoveTask(data.getStringArrayListExtra("paths"));
            moveTask.execute();
            return;
        } else if (requestCode == noteRequestCode) {
            // A saved note only needs RESULT_OK before the shared finish below.
            setResult(RESULT_OK);
        } else {
            return;
        }
        // Reached only by the camera branch after a successful move and by the note branch; every
        // other branch returns first.
        finish();
    }

    private void scanMediaFile(File file, String mimeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (mimeType.equals("video/*")) {
                getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Video.Media.DATA + "= ?",
                        new String[]{
                                file.getAbsolutePath()
                        });
            } else {
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + "= ?",
                        new String[]{
                                file.getAbsolutePath()
                        });
            }
        } else {
            Intent scanIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(file));
            } else {
                scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.fromFile(file));
            }
            sendBroadcast(scanIntent);
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * While a task is moving files, back only shows a notice; the progress dialogs are also
     * non-cancelable, so a move is never interrupted from the UI.
     */
    @Override
    public void onBackPressed() {
        if (isMoving)
            showToast("File are moving..\nDepending on Files size, this may take a while");
        else
            super.onBackPressed();
    }

    /**
     * Camera, recording and folder tiles are handled by their own methods and return at once. The
     * picker and note tiles build an intent and share the startActivityForResult at the end, and
     * an unknown id returns before it, so a null intent is never started.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        int req = 0;
        switch (v.getId()) {
            case R.id.ll_camera:
                launchCamera();
                return;
            case R.id.ll_gallery:
                intent = new Intent(getApplicationContext(), NewImageAlbumActivity.class);
                req = galleryRequestCode;
                break;
            case R.id.ll_create_folder:
                showCreateFolderDialog();
                return;
            case R.id.ll_create_text:
                intent = new Intent(getApplicationContext(), ViewNoteActivity.class);
                // The note file name comes from the month abbreviation, day, 12-hour hour, minutes
                // and seconds, so two notes created in the same second get the same path.
                intent.putExtra("filePath", AppPaths.rootPath + "/"
                        + new SimpleDateFormat("MMM_d_hh_mm_ss").format(Calendar.getInstance().getTime()) + ".txt");
                intent.putExtra("isnew", true);
                req = noteRequestCode;
                break;
            case R.id.ll_record_video:
                recordVideo();
                return;
            case R.id.ll_vide_gallery:
                intent = new Intent(getApplicationContext(), NewVideoAlbumActivity.class);
                req = videoGalleryRequestCode;
                break;
            default:
                return;
        }
        startActivityForResult(intent, req);
    }

    @Override
    protected void onPause() {
        // The same slide and fade animations are set both when leaving this screen and when
        // returning to it.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slidedown);
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.slideup, android.R.anim.fade_out);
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

    /**
     * Creates the data folder and an empty tmp_image.jpg first, so the Uri given to the camera
     * points at an existing file. onActivityResult later reads the photo from this same path.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile =
                new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName()
                        + "/tmp_image.jpg");
        File src = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName());
        if (!src.exists()) {
            src.mkdirs();
        }
        if (!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        startActivityForResult(cameraIntent, cameraRequestCode);
    }

    /**
     * No EXTRA_OUTPUT is given, so the recorder picks where to save and returns a content Uri. The
     * folder is made here for the tmp_video.mp4 copy written later in onActivityResult.
     */
    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File src = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName());
        if (!src.exists()) {
            src.mkdirs();
        }

        startActivityForResult(takeVideoIntent, videoRecordRequestCode);
    }

    @SuppressLint("InflateParams")
    private void showCreateFolderDialog() {
        final Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
        View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_dialog,
                null);
        final EditText nameField = (EditText) v.findViewById(R.id.editText1);
        nameField.setTypeface(AppLockUtils.typeface);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        v.findViewById(R.id.rlCreate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString();
                // A blank or whitespace-only name is refused. Only the first character is
                // upper-cased, e.g. "photos" becomes "Photos", and the rest is kept as typed.
                if (name.trim().length() > 0) {
                    File newDirectory = new File(AppPaths.rootPath + "/"
                            + Character.toString(name.charAt(0)).toUpperCase() + name.substring(1));
                    // An existing folder leaves the dialog open so the user can try another name.
                    if (newDirectory.exists())
                        showToast("Error!! Directory already exists.");
                    else {
                        newDirectory.mkdirs();
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    showToast("Please Enter Folder Name");
                }
            }
        });
        v.findViewById(R.id.rlCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(v);
        dialog.show();
    }

    /**
     * Moves each picked image into the vault folder under its own name. A name clash retries with
     * " (2)" added, and other move errors fall back to moveFile's byte copy. The first file no
     * attempt can move stops the loop with false; files already moved stay moved.
     */
    class ImageMoveTask extends AsyncTask<Void, Integer, Boolean> {
        ArrayList<String> paths;
        int movedCount;
        NumberProgressBar progressBar;
        ProgressDialog progressDialog;
        TextView countView;
        boolean renamed;

        public ImageMoveTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Publishing 0 first shows "0/N" before any file is moved. The count is then raised
            // before each move, so with 3 files the label reads 0/3, 1/3, 2/3, 3/3.
            publishProgress(0);

            for (String path : paths) {
                movedCount++;
                publishProgress(movedCount);
                File inputFile = new File(path);
                // The target keeps the source's own name, so two picks with the same name meet the
                // FileExistsException branch.
                File outputFile = new File(AppPaths.rootPath + "/" + inputFile.getName());
                File file = new File(AppPaths.rootPath);
                // Recreates the vault folder if it has gone missing, checked again before every
                // file.
                if (file != null && !file.exists()) {
                    file.mkdirs();
                }
                try {
                    FileUtils.moveFile(inputFile, outputFile);

                    scanMediaFile(inputFile, "image/*");
                    continue;
                } catch (FileExistsException e) {
                    // Target exists: retry with " (2)" appended to the file name
                    String filename[] = outputFile.getName().split("\\.(?=[^\\.]+$)");
                    String fileTitle = filename[0];
                    outputFile = new File(outputFile.getParent() + "/" + fileTitle + " (2)." + filename[1]);
                    renamed = true;
                    try {
                        FileUtils.moveFile(inputFile, outputFile);
                        scanMediaFile(inputFile, "image/*");
                        continue;
                    } catch (IOException e2) {
                        // If the rename retry also fails, a plain byte copy into the same " (2)"
                        // target is the last attempt.
                        try {
                            moveFile(inputFile, outputFile);
                            scanMediaFile(inputFile, "image/*");
                            continue;
                        } catch (IOException e1) {
                            e2.printStackTrace();
                        }
                    }
                } catch (IOException e1) {
                    try {
                        moveFile(inputFile, outputFile);
                        scanMediaFile(inputFile, "image/*");
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when every attempt for the current file has failed.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Success sets RESULT_OK; failure sets RESULT_CANCELED and shows an error dialog.
            // Either way isMoving is cleared and the screen finishes.
            if (success) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                setResult(RESULT_OK);
                isMoving = false;
            } else {
                setResult(RESULT_CANCELED);
                isMoving = false;
                MessageUtils.showErrorDialog(ImportActivity.this, "Error getting files.try again");
            }
            finish();
            super.onPostExecute(success);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the count published from doInBackground, while the bar reads the shared
            // movedCount field.
            countView.setText(values[0] + "/" + paths.size());
            progressBar.setProgress(movedCount);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. The bar's maximum is the number of
            // paths, so it is full once the last file has started.
            progressDialog = new ProgressDialog(ImportActivity.this);
            View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
            countView = (TextView) view.findViewById(R.id.tvCount);
            progressBar = (NumberProgressBar) view.findViewById(R.id.progressBar1);
            progressBar.setMax(paths.size());
            progressDialog.show();
            progressDialog.setContentView(view);
            progressDialog.setCancelable(false);
            isMoving = true;
            super.onPreExecute();
        }

    }

    /**
     * Fallback move: copies the bytes in 1024-byte chunks, which overwrites any existing target
     * since FileOutputStream truncates it, then deletes the source. If File.delete fails, Commons
     * IO forceDelete throws an IOException, so the caller sees the move as failed even though the
     * copy exists.
     */
    private void moveFile(File inputFile, File outputFile) throws IOException {

        try (InputStream in = new FileInputStream(inputFile);
             OutputStream out = new FileOutputStream(outputFile)) {

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
        // delete the original file
        if (!inputFile.delete())
            FileUtils.forceDelete(inputFile);

    }

    /**
     * Copies videos into the vault folder with a per-file percentage bar and then deletes each
     * source. In single-file mode it moves one given file to a given target; in list mode each
     * picked path goes to rootPath under its own name. Unlike ImageMoveTask, a failed file does
     * not stop the loop: failed is set and the remaining files are still tried.
     */
    private class VideoMoveTask extends AsyncTask<Void, Integer, Void> {
        ArrayList<String> paths;
        int totalCount;
        /**
         * Starts at 1 and is raised after each copy, so the label names the file being copied,
         * e.g. 1/3, then 2/3.
         */
        int currentIndex = 1;
        NumberProgressBar progressBar;
        ProgressDialog progressDialog;
        TextView countView;
        boolean scanVideos;
        /**
         * Reset to -1 at the start of each file, so onProgressUpdate accepts the next file's 0
         * even though it is lower than the previous file's 100.
         */
        int lastProgress = -1;

        File sourceFile;
        File targetFile;
        boolean singleFile;
        // Set when a copy fails, so onPostExecute reports the failure instead of success.
        boolean failed;

        /**
         * scanVideos is only set through this constructor; the list constructor leaves it false.
         */
        public VideoMoveTask(File sourceFile, File targetFile, String fileName, boolean scanVideos) {
            this.singleFile = true;
            this.sourceFile = sourceFile;
            this.targetFile = targetFile;
            this.scanVideos = scanVideos;
        }

        public VideoMoveTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        private void copyWithProgress(File source, File target) {
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[1024];
                int len;

                // bytesExpected comes from available(), which for a file stream is the bytes left
                // to read. The product is taken in long because 100 times a 30,000,000-byte size
                // would overflow int. E.g. a 2048-byte file reports 50 after the first 1024-byte
                // chunk and 100 after the second.
                long bytesCopied = 0, bytesExpected = 0;
                lastProgress = -1;
                bytesExpected = in.available();
                publishProgress(0);
                while ((len = in.read(buffer)) != -1) {
                    bytesCopied += len;
                    // An empty file gives bytesExpected 0, so only the initial 0 is published and
                    // the division is never done.
                    if (bytesExpected > 0) {
                        int progressPercentage = (int) (100L * bytesCopied / bytesExpected);
                        publishProgress(progressPercentage);
                    }
                    out.write(buffer, 0, len);
                }
                // The streams are flushed and closed before the source is deleted, so the copy is
                // complete on disk first.
                out.flush();
                out.close();
                in.close();
                if (!source.delete())
                    FileUtils.forceDelete(source);

                // Drops the gallery row for the deleted source path.
                ImportActivity.this.scanMediaFile(source, "video/*");

            } catch (IOException e) {
                // On error the source is not deleted, and the partly written target stays in the
                // vault folder.
                failed = true;
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e1) {
                }
                e.printStackTrace();
                return;
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The worker thread gets a Looper of its own. A failed copy is not shown from here:
            // onPostExecute reports it on the UI thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            if (singleFile) {
                File file = new File(AppPaths.rootPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Views can only be touched on the UI thread, so the count label is set through
                // runOnUiThread.
                ImportActivity.this.runOnUiThread(new ResetCountRunnable());
                copyWithProgress(sourceFile, targetFile);
            } else {
                for (String path : paths) {

                    // Takes everything after the last '/', e.g. "/sdcard/DCIM/clip.mp4" gives
                    // "clip.mp4".
                    String fileName = path.substring(path.lastIndexOf('/') + 1, path.length());
                    File source = new File(path);
                    File target = new File(AppPaths.rootPath + "/" + fileName);
                    File file = new File(AppPaths.rootPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    ImportActivity.this.runOnUiThread(new UpdateCountRunnable());
                    copyWithProgress(source, target);
                    currentIndex++;
                }
            }

            return null;
        }

        /**
         * Shows the current file index against the total set in onPreExecute.
         */
        class UpdateCountRunnable implements Runnable {
            @Override
            public void run() {
                countView.setText(currentIndex + "/" + totalCount);
            }
        }

        class ResetCountRunnable implements Runnable {
            @Override
            public void run() {
                countView.setText("1/1");
            }
        }

        /**
         * Dismisses the dialog, reports any failure, and sets RESULT_CANCELED if any copy failed
         * or RESULT_OK if all succeeded.
         */
        @Override
        protected void onPostExecute(Void v) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }

            if (failed)
                showToast("Error Moving File.. ");
            setResult(failed ? RESULT_CANCELED : RESULT_OK);
            isMoving = false;
            // After a failed copy the recording's gallery entry is kept.
            if (scanVideos && !failed) {
                // Delete latest video from MediaStore
                Uri uriVideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                final String[] videoColumns = {
                        MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN,
                        MediaStore.Video.Media.MIME_TYPE
                };
                final String videoOrderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC";

                // Lists videos newest DATE_TAKEN first, so the first row is the most recent
                // recording.
                Cursor c = getContentResolver().query(uriVideos, videoColumns, null, null, videoOrderBy);
                if (c != null) {
                    c.moveToFirst();
                    @SuppressWarnings("deprecation")
                    String lastVideoPath = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                    long diffInMin = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis())
                            - TimeUnit.MILLISECONDS.toMinutes(new File(lastVideoPath).lastModified());

                    // Uses a 5-minute window against the photos' 3, counted in whole minutes the
                    // same way, so the recorder's own saved copy is deleted from disk and from the
                    // MediaStore.
                    if ((int) diffInMin < 5)
                    {
                        File file = new File(lastVideoPath);
                        file.delete(); // Deleting from media store
                        ImportActivity.this.scanMediaFile(file, "video/*");
                    }
                    c.close();
                }
            }
            finish();
            super.onPostExecute(v);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Raises the bar only when a value is higher than the last one shown, e.g. 0, 50, 50,
            // 100 sets it to 0, 50 and 100.
            int currentProgress = values[0];
            if (currentProgress - lastProgress > 0) {
                progressBar.setProgress(values[0]);
                lastProgress = currentProgress;
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            // Builds the dialog on the UI thread before copying starts. The label starts at "1/1"
            // for one file or "1/N" for a list, and isMoving is set so back is blocked.
            progressDialog = new ProgressDialog(ImportActivity.this);
            View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
            progressDialog.show();
            progressDialog.setContentView(view);
            progressDialog.setCancelable(false);
            progressBar = (NumberProgressBar) view.findViewById(R.id.progressBar1);
            TextView textView = (TextView) view.findViewById(R.id.textView2);
            countView = (TextView) view.findViewById(R.id.tvCount);
            if (singleFile) {
                countView.setText("1/1");
            } else {
                totalCount = paths.size();
                countView.setText("1/" + totalCount);
            }
            textView.startAnimation(AnimationUtils.loadAnimation(currentActivity, R.anim.textslidedown));
            isMoving = true;
            super.onPreExecute();
        }

    }

    /**
     * Sends the header back button through onBackPressed, so it is blocked while files are moving.
     */
    class BackButtonListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    /**
     * Shows the ad container only after an ad has loaded, so an empty banner area stays hidden.
     */
    class AdVisibilityListener extends AdListener {
        @Override
        public void onAdLoaded() {
            findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }
    }
}
