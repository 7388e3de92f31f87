/*
 * Stores and reads intruder-photo records in one SQLite table, "intruder" in intruders.db. save
 * inserts a row, removePhoto deletes every row whose path matches, and getPhotos returns all rows
 * as {path, time, app} arrays ordered by descending id, so the latest insert comes first. Each
 * method opens its own database handle and closes it before returning, so the calls need no set-up
 * order.
 */
package hider.calculator.photovault;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The record of intruder photos: the photo's path, the time it was taken and the app it was
 * taken for. Kept in a small SQLite table.
 */
public class IntruderPhotoRemover extends SQLiteOpenHelper {

    public IntruderPhotoRemover(Context context) {
        super(context, "intruders.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id gives each insert a larger id than any before it. getPhotos sorts
        // on this id rather than on the text time column.
        db.execSQL("CREATE TABLE intruder (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, time TEXT, app TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void save(String path, String time, String appName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("time", time);
        values.put("app", appName);
        db.insert("intruder", null, values);
        db.close();
    }

    public void removePhoto(String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("intruder", "path = ?", new String[]{path});
        db.close();
    }

    /**
     * Each entry is {path, time, app}, newest first.
     */
    public ArrayList<String[]> getPhotos() {
        ArrayList<String[]> photos = new ArrayList<String[]>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("intruder", new String[]{"path", "time", "app"}, null, null, null, null, "id DESC");
        while (cursor.moveToNext()) {
            photos.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        cursor.close();
        db.close();
        return photos;
    }
}
