package hider.calculator.photovault;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import calculator.applock.AppLockUtils;
import calculator.applock.MessageUtils;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.vault.paths.AppPaths;

import org.apache.commons.io.FileUtils;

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
public class MoveFilesTask extends AsyncTask<Void, Integer, Boolean>
{
	ArrayList<String> paths;
	MainActivity activity;
	ProgressDialog progressDialog;
	NumberProgressBar progressBar;
	TextView countView;
	int lastProgress = -1;
	int current = 1;

	public MoveFilesTask(ArrayList<String> paths, MainActivity activity)
	{
		this.paths = paths;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = new ProgressDialog(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
		progressDialog.show();
		progressDialog.setContentView(view);
		progressDialog.setCancelable(false);
		progressBar = (NumberProgressBar) view.findViewById(R.id.progressBar1);
		TextView text = (TextView) view.findViewById(R.id.textView2);
		countView = (TextView) view.findViewById(R.id.tvCount);
		countView.setText("1/" + paths.size());
		countView.setTypeface(AppLockUtils.typeface);
		text.setTypeface(AppLockUtils.typeface);
		text.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.textslidedown));
		super.onPreExecute();
	}

	private void copyWithProgress(File sourceFile, File targetFile) throws IOException
	{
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

	@Override
	protected Boolean doInBackground(Void... params)
	{
		File folder = new File(AppPaths.rootPath);
		if (!folder.exists())
		{
			folder.mkdirs();
		}
		for (String path : paths)
		{
			activity.runOnUiThread(new UpdateCountRunnable(current));
			File inputFile = new File(path);
			File outputFile = new File(folder, inputFile.getName());
			if (outputFile.exists())
			{
				String name[] = inputFile.getName().split("\\.(?=[^\\.]+$)");
				outputFile = new File(folder, name[0] + " (2)" + (name.length > 1 ? "." + name[1] : ""));
			}
			try
			{
				copyWithProgress(inputFile, outputFile);
				FileUtils.forceDelete(inputFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			activity.notifyMediaScanner(inputFile, "video/*");
			current++;
		}
		return true;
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
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
		}
		if (!success)
		{
			MessageUtils.showErrorDialog(activity, "Error getting files.try again");
		}
		activity.refreshAfterAdd();
		super.onPostExecute(success);
	}
}
