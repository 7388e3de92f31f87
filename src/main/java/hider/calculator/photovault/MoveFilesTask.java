package hider.calculator.photovault;

import android.view.animation.AnimationUtils;
import android.widget.TextView;

import calculator.applock.AppLockUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Brings the videos picked in the video albums into AppPaths.rootPath. Each file is copied with a
 * percentage bar, then the original is deleted and its media-store row removed. The dialog shows
 * "current/total" as RestoreItemsTask does.
 */
public class MoveFilesTask extends CopyImagesTask
{
	int lastProgress = -1;

	public MoveFilesTask(ArrayList<String> paths, MainActivity activity)
	{
		super(paths, activity);
		mimeType = "video/*";
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progressBar.setMax(100);
		TextView text = (TextView) progressDialog.findViewById(R.id.textView2);
		text.setTypeface(AppLockUtils.typeface);
		text.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.textslidedown));
	}

	/**
	 * Copies the index-th file (from 1) with the bar showing the percentage of its bytes.
	 */
	@Override
	void copyIn(File sourceFile, File targetFile, int index) throws IOException
	{
		activity.runOnUiThread(new UpdateCountRunnable(index));
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(targetFile);
		byte[] buffer = new byte[1024];
		int len;
		long bytesCopied = 0;
		long bytesExpected = sourceFile.length();
		while ((len = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, len);
			bytesCopied += len;
			if (bytesExpected > 0)
			{
				publishProgress((int) (100L * bytesCopied / bytesExpected));
			}
		}
		out.flush();
		out.close();
		in.close();
	}

	class UpdateCountRunnable implements Runnable
	{
		int index;

		UpdateCountRunnable(int index)
		{
			this.index = index;
		}

		@Override
		public void run()
		{
			// Runs on the UI thread in order with the progress updates, so each file starts its
			// bar again from 0.
			lastProgress = 0;
			progressBar.setProgress(0);
			countView.setText(index + "/" + paths.size());
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// Only increases are drawn, so the bar never moves backwards within a file.
		if (values[0] - lastProgress > 0)
		{
			progressBar.setProgress(values[0]);
			lastProgress = values[0];
		}
	}
}
