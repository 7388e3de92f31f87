package hider.calculator.photovault;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import calculator.applock.AppLockUtils;
import calculator.applock.MessageUtils;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.vault.paths.AppPaths;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Brings the images picked in the gallery albums into AppPaths.rootPath: each one is copied in,
 * the original deleted and its media-store row removed. A name that already exists in the folder
 * gets " (2)" before its extension, as ImportActivity does. The dialog shows "current/total".
 */
public class CopyImagesTask extends AsyncTask<Void, Integer, Boolean>
{
	ArrayList<String> paths;
	MainActivity activity;
	ProgressDialog progressDialog;
	NumberProgressBar progressBar;
	TextView countView;
	String mimeType = "image/*";

	public CopyImagesTask(ArrayList<String> paths, MainActivity activity)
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
		progressBar.setMax(paths.size());
		countView = (TextView) view.findViewById(R.id.tvCount);
		countView.setTypeface(AppLockUtils.typeface);
		countView.setText("1/" + paths.size());
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		File folder = new File(AppPaths.rootPath);
		if (!folder.exists())
		{
			folder.mkdirs();
		}
		int current = 0;
		for (String path : paths)
		{
			File inputFile = new File(path);
			File outputFile = new File(folder, inputFile.getName());
			if (outputFile.exists())
			{
				String name[] = inputFile.getName().split("\\.(?=[^\\.]+$)");
				outputFile = new File(folder, name[0] + " (2)" + (name.length > 1 ? "." + name[1] : ""));
			}
			try
			{
				copyIn(inputFile, outputFile, ++current);
				FileUtils.forceDelete(inputFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			activity.notifyMediaScanner(inputFile, mimeType);
		}
		return true;
	}

	/**
	 * Copies the index-th file (from 1) into the folder; the bar counts whole files.
	 */
	void copyIn(File inputFile, File outputFile, int index) throws IOException
	{
		FileUtils.copyFile(inputFile, outputFile);
		publishProgress(index);
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		progressBar.setProgress(values[0]);
		countView.setText(Math.min(values[0] + 1, paths.size()) + "/" + paths.size());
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
		// Files brought in before a failure are listed too.
		activity.refreshAfterAdd();
		super.onPostExecute(success);
	}
}
