/*
 * Tests importing media into the vault and viewing it, under Robolectric with native graphics so
 * real JPEGs can be encoded, rotated and decoded. FakeMediaStore is registered as the "media"
 * provider, so MediaStore Uris resolve to an in-memory SQLite table for each kind. setUp also
 * fills the AppPaths statics and preferences the way an opened vault leaves them, and empties
 * MainActivity.items. Tests write gallery files and rows, drive the pickers, ImportActivity,
 * MainActivity and the viewers, and pass results back with receiveResult. They then check what
 * moved into the vault root and what left the gallery and the store. waitFor polls the main looper
 * for work that completes asynchronously.
 */
package hider.calculator.photovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.vault.paths.AppPaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import test.multiImage.NewImageAlbumActivity;
import test.multiImage.NewImagePhotoActivity;
import test.multiVideo.NewVideoAlbumActivity;

/** Gallery, camera and recording imports, and the image viewer and video player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImportAndViewTest {

    /** The device's media store: one SQLite table per kind, _data as column 1 as on the device. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * db lives only in memory, since create(null) opens no file; opened keeps every cursor
         * that query returns, so a test can check that the callers closed them.
         */
        SQLiteDatabase db;
        final ArrayList<Cursor> opened = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Runs once per test when setupContentProvider creates the provider; both tables get
            // the same columns.
            db = SQLiteDatabase.create(null);
            for (String t : new String[]{"images", "video"})
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT,"
                        + " datetaken INTEGER, mime_type TEXT, _display_name TEXT)");
            return true;
        }

        static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // More than three segments means an item Uri with an id appended, for example
            // .../images/media/5 with four segments. The query is then narrowed to that row, and
            // any selection the caller passed is replaced.
            if (uri.getPathSegments().size() > 3) {
                selection = "_id = ?";
                args = new String[]{uri.getLastPathSegment()};
            }
            Cursor c = db.query(table(uri), projection, selection, args, null, null, order);
            opened.add(c);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, which is appended to the table Uri to form the
            // item Uri callers get back.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** The platform indexes a camera's file:// output on the way out (MediaStore.scanFile). */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever the method name, arg is stored as _data in the images table, and the new
            // item Uri comes back under EXTRA_STREAM.
            ContentValues v = new ContentValues();
            v.put("_data", arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reads the file path of the item Uri and opens that file read-only. For an unknown id
            // the cursor is empty, so getString throws instead of returning a descriptor.
            Cursor c = query(uri, new String[]{"_data"}, null, null, null);
            c.moveToFirst();
            File file = new File(c.getString(0));
            c.close();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private Application app;
    private FakeMediaStore store;
    /**
     * root is the vault's top folder; gallery is DCIM on external storage, where the tests place
     * picked media.
     */
    private File root, gallery;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the fake under the authority "media", which MediaStore Uris use, so resolver
        // calls from the app and from the tests reach it.
        store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Written before any activity is built, so their setup reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showHinttNew", false)
                .putInt("addCount", 2).commit();
        // As CalculatorActivity and MainActivity leave them when the vault opens.
        root = new File(app.getFilesDir(), "locker1762");
        root.mkdirs();
        AppPaths.rootPath = root.getAbsolutePath();
        AppPaths.restorePath = Environment.getExternalStorageDirectory() + "/Calculator";
        AppPaths.screenWidth = 720;
        AppPaths.screenHeight = 1280;
        // items is static and outlives each test, so it is cleared to keep one test's vault list
        // out of the next.
        MainActivity.items.clear();
        gallery = new File(Environment.getExternalStorageDirectory(), "DCIM");
    }

    // ---- helpers ----

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of idling the main looper and sleeping 10 ms, about 3 seconds, to let
        // other threads post their results. A last idle and the assert then fail the test if the
        // condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** A 40x20 JPEG, red in its top-left 10x10 corner and blue elsewhere, with an EXIF orientation (0 = none). */
    private static File writeJpeg(File file, int orientation) throws Exception {
        // Quality 100 keeps the colours close to pure, so red() can find the corner after
        // decoding; the EXIF tag is written into the saved file only when orientation is above 0.
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                bmp.setPixel(x, y, Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (orientation > 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** Puts a file into an album of the gallery and its row into the media store. */
    private Uri addToGallery(boolean video, String album, String name, long taken) throws Exception {
        // Files go to DCIM/<album>/<name>. A video is just the text "video <name>", so its bytes
        // can be compared after a move.
        File file = new File(gallery, album + "/" + name);
        if (video) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("video " + name).getBytes());
        } else {
            writeJpeg(file, 0);
        }
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("bucket_display_name", album);
        v.put("datetaken", taken);
        v.put("_display_name", name);
        // Returns the item Uri made by FakeMediaStore.insert, which the recording test passes back
        // as the recorder's data.
        return app.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Returns the file names of the rows still in the store, so an empty list means every row of a
     * moved file was deleted.
     */
    private ArrayList<String> mediaPaths(boolean video) {
        ArrayList<String> paths = new ArrayList<>();
        Cursor c = app.getContentResolver().query(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null);
        while (c.moveToNext())
            paths.add(new File(c.getString(0)).getName());
        c.close();
        return paths;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Checks that the intent targets cls before building, so an unexpected next screen fails
        // with a clear mismatch.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity openVault() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tests wait until the vault list has an adapter before using the vault.
        waitFor(() -> ((ListView) main.findViewById(R.id.listView1)).getAdapter() != null);
        return main;
    }

    private static ArrayList<String> vaultNames() {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : MainActivity.items)
            names.add(item.displayName);
        return names;
    }

    private static String cellText(ListAdapter adapter, int position, GridView parent, int id) {
        // Inflates a fresh cell (convertView null) at that position and reads one TextView from
        // it.
        return ((TextView) adapter.getView(position, null, parent).findViewById(id)).getText().toString();
    }

    private static ImportActivity openImport() {
        return Robolectric.buildActivity(ImportActivity.class).setup().get();
    }

    // ---- imports and viewers ----

    @Test
    public void galleryImagesFromVaultMenuMoveIntoShownFolder() throws Exception {
        addToGallery(false, "Camera", "a.jpg", 1000);
        addToGallery(false, "Camera", "b.jpg", 2000);
        addToGallery(false, "Screens", "s.jpg", 3000);
        // A b.jpg already in the vault makes the incoming one clash on its name.
        Files.write(new File(root, "b.jpg").toPath(), "older b".getBytes());
        MainActivity main = openVault();

        main.findViewById(R.id.fabgallery).performClick();
        IntentForResult toAlbums = shadowOf(main).getNextStartedActivityForResult();
        NewImageAlbumActivity albums = start(NewImageAlbumActivity.class, toAlbums.intent);
        GridView albumGrid = albums.findViewById(R.id.gvAlbums);
        waitFor(() -> albumGrid.getAdapter() != null);
        // Two albums: Screens at position 0 and Camera at 1, and the Camera cell counts its two
        // photos.
        assertEquals(2, albumGrid.getAdapter().getCount());
        assertEquals("Screens", cellText(albumGrid.getAdapter(), 0, albumGrid, R.id.textView1));
        assertEquals("2 Image(s)", cellText(albumGrid.getAdapter(), 1, albumGrid, R.id.textView2));

        albumGrid.performItemClick(null, 1, 1);
        IntentForResult toPhotos = shadowOf(albums).getNextStartedActivityForResult();
        // Tapping Camera starts the photo grid for that album, named in the albumName extra.
        assertEquals("Camera", toPhotos.intent.getStringExtra("albumName"));
        NewImagePhotoActivity photos = start(NewImagePhotoActivity.class, toPhotos.intent);
        GridView photoGrid = photos.findViewById(R.id.gridview);
        waitFor(() -> photoGrid.getAdapter() != null);
        TextView selected = photos.findViewById(R.id.tv_selected_count);
        photos.findViewById(R.id.rlSelectAll).performClick();
        assertEquals("2 items(s) selected", selected.getText().toString());
        photos.findViewById(R.id.rlDeselectAll).performClick();
        assertEquals("0 items(s) selected", selected.getText().toString());
        // Select all and deselect all set the count to 2 and back to 0; the two toggles are then
        // tapped one by one.
        for (int i = 0; i < 2; i++)
            photoGrid.getAdapter().getView(i, null, photoGrid).findViewById(R.id.toggleButton1).performClick();
        assertEquals("2 items(s) selected", selected.getText().toString());
        // Every cursor the pickers opened on the store has been closed by now.
        for (Cursor c : store.opened)
            assertTrue(c.isClosed());
        photos.findViewById(R.id.rlGetSelected).performClick();
        assertTrue(photos.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());

        // The photo grid's result goes back to the album screen, which finishes and passes the two
        // paths on.
        shadowOf(albums).receiveResult(toPhotos.intent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        assertTrue(albums.isFinishing());
        Intent picked = shadowOf(albums).getResultIntent();
        assertEquals(2, picked.getStringArrayListExtra("paths").size());

        shadowOf(main).receiveResult(toAlbums.intent, Activity.RESULT_OK, picked);
        // b.jpg clashes with the vault's file, so it arrives as b (2).jpg, and the older file
        // keeps its bytes.
        waitFor(() -> vaultNames().contains("a.jpg") && vaultNames().contains("b (2).jpg"));
        assertFalse(new File(gallery, "Camera/a.jpg").exists());
        assertFalse(new File(gallery, "Camera/b.jpg").exists());
        assertEquals("older b", new String(Files.readAllBytes(new File(root, "b.jpg").toPath())));
        // Rows of moved files are removed from the store; only s.jpg, which was not picked,
        // remains.
        assertEquals(Arrays.asList("s.jpg"), mediaPaths(false));
    }

    @Test
    public void galleryVideosFromVaultMenuAndImportScreenMoveIn() throws Exception {
        addToGallery(true, "Movies", "m1.mp4", 1000);
        addToGallery(true, "Movies", "m2.mp4", 2000);
        addToGallery(true, "Clips", "c.mp4", 500);
        MainActivity main = openVault();

        main.findViewById(R.id.fabvideoalbum).performClick();
        IntentForResult toVideos = shadowOf(main).getNextStartedActivityForResult();
        NewVideoAlbumActivity videos = start(NewVideoAlbumActivity.class, toVideos.intent);
        // Loading may finish later, so the test waits for the two albums, Movies and Clips.
        waitFor(() -> ((GridView) videos.findViewById(R.id.gvAlbums)).getAdapter().getCount() == 2);
        GridView albumGrid = videos.findViewById(R.id.gvAlbums);
        assertEquals("Movies", cellText(albumGrid.getAdapter(), 0, albumGrid, R.id.textView1));
        assertEquals("2 Video(s)", cellText(albumGrid.getAdapter(), 0, albumGrid, R.id.textView2));
        // Tapping an album fills a second grid in the same activity instead of starting a new one.
        albumGrid.performItemClick(null, 0, 0);
        GridView videoGrid = videos.findViewById(R.id.gridview);
        assertEquals(2, videoGrid.getAdapter().getCount());
        // Selecting cell 0 picks m2.mp4, as the result paths show.
        videoGrid.getAdapter().getView(0, null, videoGrid).findViewById(R.id.toggleButton1).performClick();
        videos.findViewById(R.id.rlGetSelected).performClick();
        assertTrue(videos.isFinishing());
        Intent picked = shadowOf(videos).getResultIntent();
        assertEquals(Arrays.asList(new File(gallery, "Movies/m2.mp4").getPath()), picked.getStringArrayListExtra("paths"));

        shadowOf(main).receiveResult(toVideos.intent, Activity.RESULT_OK, picked);
        waitFor(() -> vaultNames().contains("m2.mp4"));
        // The file arrives under its own name with its bytes intact, and the gallery copy is gone.
        assertEquals("video m2.mp4", new String(Files.readAllBytes(new File(root, "m2.mp4").toPath())));
        assertFalse(new File(gallery, "Movies/m2.mp4").exists());

        // The import screen's video gallery row brings the others in the same way.
        ImportActivity importer = openImport();
        importer.findViewById(R.id.ll_vide_gallery).performClick();
        IntentForResult toPicker = shadowOf(importer).getNextStartedActivityForResult();
        assertEquals(NewVideoAlbumActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        // Paths sent as the picker would return them, from two albums at once.
        Intent result = new Intent().putExtra("paths", new ArrayList<>(Arrays.asList(
                new File(gallery, "Movies/m1.mp4").getPath(), new File(gallery, "Clips/c.mp4").getPath())));
        shadowOf(importer).receiveResult(toPicker.intent, Activity.RESULT_OK, result);
        waitFor(importer::isFinishing);
        assertTrue(new File(root, "m1.mp4").exists() && new File(root, "c.mp4").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // Both rows are gone, so all three videos have left the media store.
        assertTrue(mediaPaths(true).isEmpty());

        // A picked video whose file is gone by then is reported, not taken for a move.
        importer = openImport();
        importer.findViewById(R.id.ll_vide_gallery).performClick();
        toPicker = shadowOf(importer).getNextStartedActivityForResult();
        result = new Intent().putExtra("paths", new ArrayList<>(Arrays.asList(new File(gallery, "Clips/gone.mp4").getPath())));
        shadowOf(importer).receiveResult(toPicker.intent, Activity.RESULT_OK, result);
        waitFor(importer::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());
        assertEquals("Error Moving File.. ", ShadowToast.getTextOfLatestToast());
    }

    /** Takes a photo through the import screen with the given EXIF orientation; returns the vault copy. */
    private Bitmap takePhoto(int orientation) throws Exception {
        // Empties the vault root so the one file found afterwards is the new photo.
        for (File f : root.listFiles())
            f.delete();
        ImportActivity importer = openImport();
        importer.findViewById(R.id.ll_camera).performClick();
        IntentForResult camera = shadowOf(importer).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the file the media store's Uri names.
        Cursor c = app.getContentResolver().query(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[]{"_data"}, null, null, null);
        c.moveToFirst();
        File output = new File(c.getString(0));
        c.close();
        writeJpeg(output, orientation);
        // The camera returns no data intent; the import works from the EXTRA_OUTPUT Uri it chose.
        shadowOf(importer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(importer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // The camera's output file is gone once the photo is in the vault.
        assertFalse(output.exists());
        File[] files = root.listFiles();
        assertEquals(1, files.length);
        // The vault copy is named Image-<digits>.jpg.
        assertTrue(files[0].getName().matches("Image-\\d+\\.jpg"));
        return BitmapFactory.decodeFile(files[0].getPath());
    }

    private static boolean red(Bitmap bmp, int x, int y) {
        int c = bmp.getPixel(x, y);
        // Loose limits, because JPEG compression shifts colours a little.
        return Color.red(c) > 200 && Color.blue(c) < 60;
    }

    @Test
    public void cameraPhotoIsTurnedUprightAndMovedIn() throws Exception {
        // The camera app's own copy in the gallery goes too.
        addToGallery(false, "Camera", "IMG_1.jpg", System.currentTimeMillis());
        Bitmap photo = takePhoto(ExifInterface.ORIENTATION_ROTATE_90);
        assertFalse(new File(gallery, "Camera/IMG_1.jpg").exists());
        assertTrue(mediaPaths(false).isEmpty());
        // ROTATE_90 turns the 40x20 photo into 20x40, and the red corner moves from top-left to
        // top-right, so (15, 5) is red.
        assertEquals(20, photo.getWidth());
        assertEquals(40, photo.getHeight());
        assertTrue(red(photo, 15, 5));
    }

    @Test
    public void cameraWithoutFolderOrPhotoShowsErrorAndKeepsGallery() throws Exception {
        File shot = new File(gallery, "Camera/IMG_1.jpg");
        addToGallery(false, "Camera", "IMG_1.jpg", System.currentTimeMillis());
        // A file at this path is where the camera writes when no vault folder is set.
        File tmp = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/tmp_image.jpg");
        for (String folder : new String[]{null, root.getPath()}) {
            // First no current folder; then a folder, but the camera left no file.
            AppPaths.rootPath = folder;
            ImportActivity importer = openImport();
            importer.findViewById(R.id.ll_camera).performClick();
            IntentForResult camera = shadowOf(importer).getNextStartedActivityForResult();
            if (folder == null)
                writeJpeg(tmp, ExifInterface.ORIENTATION_ROTATE_90);
            else
                tmp.delete();
            // Exactly one toast per failed attempt, and the camera app's copy in the gallery is
            // kept.
            int toasts = ShadowToast.shownToastCount();
            shadowOf(importer).receiveResult(camera.intent, Activity.RESULT_OK, null);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Error, Try again ", ShadowToast.getTextOfLatestToast());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(importer).getResultCode());
            assertTrue(shot.exists());
        }
        // Neither attempt left anything in the vault root.
        assertEquals(0, root.list().length);
    }

    @Test
    public void recordedVideoIsCopiedInAndLeavesTheGallery() throws Exception {
        Uri recorded = addToGallery(true, "Camera", "VID_1.mp4", System.currentTimeMillis());
        ImportActivity importer = openImport();
        importer.findViewById(R.id.ll_record_video).performClick();
        IntentForResult recorder = shadowOf(importer).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
        // The recorder hands back the gallery item's Uri as the result data.
        shadowOf(importer).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().setData(recorded));
        waitFor(importer::isFinishing);
        File[] files = root.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("Video-\\d+\\.mp4"));
        // The bytes are copied under a Video-<digits>.mp4 name, and the gallery file and its row
        // are removed.
        assertEquals("video VID_1.mp4", new String(Files.readAllBytes(files[0].toPath())));
        assertFalse(new File(gallery, "Camera/VID_1.mp4").exists());
        assertTrue(mediaPaths(true).isEmpty());
    }

    @Test
    public void createFolderAndNoteFromImportScreenLandInShownFolder() throws Exception {
        File sub = new File(root, "Work");
        sub.mkdirs();
        // Setting rootPath to a subfolder makes it the folder that new items go into.
        AppPaths.rootPath = sub.getPath();
        ImportActivity importer = openImport();
        importer.findViewById(R.id.ll_create_folder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("trips");
        dialog.findViewById(R.id.rlCreate).performClick();
        // The typed "trips" becomes a folder named Trips, and the import screen finishes with
        // RESULT_OK.
        assertTrue(new File(sub, "Trips").isDirectory());
        assertTrue(importer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());

        importer = openImport();
        importer.findViewById(R.id.ll_create_text).performClick();
        IntentForResult toNote = shadowOf(importer).getNextStartedActivityForResult();
        ViewNoteActivity note = start(ViewNoteActivity.class, toNote.intent);
        ((EditText) note.findViewById(R.id.etText)).setText("Shopping list");
        note.findViewById(R.id.rlBtnSave).performClick();
        // The note is saved in the shown folder; here the text "Shopping list" gives the name
        // Shopping.txt.
        assertEquals("Shopping list", new String(Files.readAllBytes(new File(sub, "Shopping.txt").toPath())));
        // Passes the note screen's result code back to the import screen, which finishes with
        // RESULT_OK.
        shadowOf(importer).receiveResult(toNote.intent, shadowOf(note).getResultCode(), null);
        assertTrue(importer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
    }

    @Test
    public void imageViewerSwipesSlidesDeletesAndUnhides() throws Exception {
        // interval is 4 and sets the slideshow pace checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("interval", 4).commit();
        for (String n : new String[]{"p1.jpg", "p2.jpg", "p3.jpg"})
            writeJpeg(new File(root, n), 0);
        Files.write(new File(root, "memo.txt").toPath(), "x".getBytes());
        MainActivity main = openVault();
        ListView list = main.findViewById(R.id.listView1);
        ArrayList<String> images = vaultNames();
        images.remove("memo.txt");
        // Position of the second image in the full vault list; memo.txt is not among the viewer's
        // pages, which hold only the 3 images.
        int row = vaultNames().indexOf(images.get(1));
        list.performItemClick(null, row, row);
        Intent toViewer = shadowOf(main).getNextStartedActivity();
        assertEquals(images.get(1), toViewer.getStringExtra("name"));
        ViewImageActivity viewer = start(ViewImageActivity.class, toViewer);
        ViewPager pager = viewer.findViewById(R.id.vpImages);
        TextView name = viewer.findViewById(R.id.tvImageName);
        assertEquals(3, pager.getAdapter().getCount());
        // The viewer opens on the tapped image, page 1 of 3.
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        assertEquals(images.get(0), name.getText().toString());
        viewer.findViewById(R.id.tvSlideshow).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With interval 4, the page is still 0 after 3 s, 1 at 4 s and 2 at 8 s; by 12 s the
        // button reads Slideshow again.
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Slideshow", ((TextView) viewer.findViewById(R.id.tvSlideshow)).getText().toString());

        viewer.findViewById(R.id.tvDeleteImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        // Confirming the delete removes the third image's file and list entry, and the pager drops
        // to 2 pages.
        waitFor(() -> !new File(root, images.get(2)).exists() && !vaultNames().contains(images.get(2)));
        assertEquals(2, pager.getAdapter().getCount());

        pager.setCurrentItem(0);
        viewer.findViewById(R.id.tvUnhideImage).performClick();
        // Unhide moves the shown image to restorePath and takes it out of the vault and the pager.
        waitFor(() -> new File(AppPaths.restorePath, images.get(0)).exists());
        assertFalse(new File(root, images.get(0)).exists());
        assertTrue(vaultNames().contains(images.get(1)) && !vaultNames().contains(images.get(0)));
        assertEquals(1, pager.getAdapter().getCount());
        // One page remains, and the name label shows the image that is left.
        assertEquals(images.get(1), name.getText().toString());
    }

    @Test
    public void tappedVideoPlaysInPlayer() throws Exception {
        File clip = new File(root, "clip.mp4");
        Files.write(clip.toPath(), "video".getBytes());
        MainActivity main = openVault();
        ((ListView) main.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        VideoViewNEWActivity player = start(VideoViewNEWActivity.class, shadowOf(main).getNextStartedActivity());
        VideoView video = player.findViewById(R.id.vvVideo);
        // The player was given the vault file's path and has started playing.
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    // ---- rules ----

    @Test
    public void exifOrientationTurnsEachCaseUpright() throws Exception {
        // orientation -> where the red top-left corner must end up, and the size
        int[][] cases = {
                {0, 5, 5, 40}, {1, 5, 5, 40}, {2, 35, 5, 40}, {3, 35, 15, 40},
                {4, 5, 15, 40}, {5, 5, 5, 20}, {7, 15, 35, 20}, {8, 5, 35, 20}};
        // Each row holds the orientation, then x and y of a point that must be red, then the
        // expected width. For example, 3 is a half turn, so the red corner goes to the
        // bottom-right and (35, 15) is red.
        for (int[] c : cases) {
            Bitmap photo = takePhoto(c[0]);
            assertEquals("width for " + c[0], c[3], photo.getWidth());
            assertTrue("corner for " + c[0], red(photo, c[1], c[2]));
        }
    }

    @Test
    public void nameClashOnImportScreenGetsSuffixAndTheRestStillMoves() throws Exception {
        ArrayList<String> picked = new ArrayList<>();
        for (String n : new String[]{"a.jpg", "c.jpg", "b.jpg"}) {
            addToGallery(false, "Camera", n, 1000);
            picked.add(new File(gallery, "Camera/" + n).getPath());
        }
        // a.jpg and c.jpg already exist in the vault, and so does c (2).jpg.
        for (String n : new String[]{"a.jpg", "c.jpg", "c (2).jpg"})
            Files.write(new File(root, n).toPath(), ("older " + n).getBytes());
        ImportActivity importer = openImport();
        importer.findViewById(R.id.ll_gallery).performClick();
        IntentForResult toPicker = shadowOf(importer).getNextStartedActivityForResult();
        assertEquals(NewImageAlbumActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        shadowOf(importer).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().putExtra("paths", picked));
        waitFor(importer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        // The vault's a.jpg keeps its old bytes, and the incoming one gets the suffix (2).
        assertEquals("older a.jpg", new String(Files.readAllBytes(new File(root, "a.jpg").toPath())));
        assertTrue(new File(root, "a (2).jpg").exists());
        // c's second clash takes the byte-copy path; b after it must still come in.
        assertTrue(new File(root, "b.jpg").exists());
        // The gallery album is empty and no image rows remain, so all three were moved.
        assertEquals(0, new File(gallery, "Camera").list().length);
        assertTrue(mediaPaths(false).isEmpty());
    }

    @Test
    public void emptySelectionKeepsPickerOpen() throws Exception {
        addToGallery(false, "Camera", "a.jpg", 1000);
        NewImagePhotoActivity photos = start(NewImagePhotoActivity.class,
                new Intent(app, NewImagePhotoActivity.class).putExtra("albumName", "Camera"));
        waitFor(() -> ((GridView) photos.findViewById(R.id.gridview)).getAdapter() != null);
        photos.findViewById(R.id.rlGetSelected).performClick();
        // Finishing with nothing selected only shows a toast and keeps the picker open.
        assertEquals("must select atleast One Image", ShadowToast.getTextOfLatestToast());
        assertFalse(photos.isFinishing());

        addToGallery(true, "Movies", "m.mp4", 1000);
        NewVideoAlbumActivity videos = start(NewVideoAlbumActivity.class, new Intent(app, NewVideoAlbumActivity.class));
        waitFor(() -> ((GridView) videos.findViewById(R.id.gvAlbums)).getAdapter().getCount() == 1);
        ((GridView) videos.findViewById(R.id.gvAlbums)).performItemClick(null, 0, 0);
        videos.findViewById(R.id.rlGetSelected).performClick();
        assertEquals("must select atleast One Video", ShadowToast.getTextOfLatestToast());
        assertFalse(videos.isFinishing());

        // Taps while the album is still loading.
        ArrayList<Runnable> loads = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the photo grid stays in its loading
        // state during the taps.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        NewImagePhotoActivity loading = start(NewImagePhotoActivity.class, new Intent(app, NewImagePhotoActivity.class).putExtra("albumName", "Camera"));
        loading.findViewById(R.id.rlSelectAll).performClick();
        loading.findViewById(R.id.rlDeselectAll).performClick();
        loading.findViewById(R.id.rlGetSelected).performClick();
        assertEquals("must select atleast One Image", ShadowToast.getTextOfLatestToast());
        assertFalse(loading.isFinishing());
        // Runs the queued loads, then idles so their results reach the UI before select all is
        // tried again.
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        loading.findViewById(R.id.rlSelectAll).performClick();
        // After loading, select all counts the album's one photo.
        assertEquals("1 items(s) selected", ((TextView) loading.findViewById(R.id.tv_selected_count)).getText().toString());
    }
}
