/*
 * Fetches one image over HTTP in an AsyncTask and writes it into the app's private BackGround
 * folder. A toast announces the start on the main thread, the copy runs off it, and onPostExecute
 * reports success or failure back on the main thread. Each call to download starts its own task,
 * and a file already saved under the same name is overwritten, since FileOutputStream truncates
 * it.
 */
package com.online.backgrounds;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one online background into <filesDir>/BackGround/<file name of the url>, the name
 * BackGroundsActivity then points the item at, and tells the listener on the main thread.
 */
public class BackgroundDownloader {

    public interface DownloadListener {
        void onDownloaded();

        void onDownloadFailed();
    }

    Context context;
    DownloadListener listener;

    public BackgroundDownloader(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void download(final String url) {
        final File dir = new File(context.getFilesDir(), "BackGround");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                Toast.makeText(context, "Downloading..", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                dir.mkdirs();
                // getName keeps the text after the last '/', so a url ending in ".../bg/sky.jpg"
                // saves as "sky.jpg".
                File file = new File(dir, new File(url).getName());
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any status but 200, a redirect included, counts as failure, and no file has
                    // been opened yet, so nothing is left behind.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        connection.disconnect();
                        return false;
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int n;
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream; n can
                    // be smaller than the buffer, so only the first n bytes are written.
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                    out.close();
                    in.close();
                    connection.disconnect();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A half-written file would be listed as a saved background next time.
                    file.delete();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (done)
                    listener.onDownloaded();
                else
                    listener.onDownloadFailed();
            }
        }.execute();
    }
}
