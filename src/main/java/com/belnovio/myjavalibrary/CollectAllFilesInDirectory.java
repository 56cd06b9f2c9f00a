package com.belnovio.myjavalibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The scan starts in the constructor. Results or cancellation reach the callback on the UI thread,
 * and the progress dialog is dismissed first.
 */
public class CollectAllFilesInDirectory implements DialogInterface.OnCancelListener {
	private List<File> mAllFiles = null;
	private File m_rootDirectory;
	private String[] mExtensionsArray;
	private OnCollectAllFilesInDirectory mCallBack;

	private int m_numFilesCollected=0;
	private int m_numFilesFound=0;

	private ProgressDialog mProgressDialog = null;

	private static final String logtag = "myjavalibrary";

	private volatile boolean m_bWillCancel=false;

	public CollectAllFilesInDirectory(Activity activity,
			File rootDirectory,
			String[] ExtensionsArray,
			OnCollectAllFilesInDirectory callback) {
		m_rootDirectory = rootDirectory;
		mExtensionsArray = ExtensionsArray; // match all files if this parameter is null
		mCallBack = callback;
		mAllFiles = new ArrayList<File>();
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage("Please wait...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setOnCancelListener(this);

		// AsyncTask must be started on the UI thread, so this object has to be built there.
		new MyTask().execute("");

	}

	// Use this function to cancel me, for example when the Activity onPause()
	public void SetCancelFlag() {
		m_bWillCancel=true;
	}

    // cancel when the mProgressDialog is cancelled
	public void onCancel(DialogInterface dialog) {
		m_bWillCancel=true;
	}

	private class MyTask extends AsyncTask<String, Integer, List<File>> {

		protected void onPreExecute() { // runs on UI thread
			try
			{ mProgressDialog.show(); }
			catch (Exception Ex) {
				Ex.printStackTrace();	Log.e(logtag, "CollectAllFilesInDirectory onPreExecute() Exception " + Ex.getMessage());
			}
		}


		protected List<File> doInBackground(String... params)
		{
			try
			{ mAllFiles=RecursivelyCollectFiles(mAllFiles, m_rootDirectory); }
			catch (Exception Ex) {
				Ex.printStackTrace();
			}
			// On an exception, the partly filled list is returned and treated as a finished scan.
			return mAllFiles;
		}


		protected void onProgressUpdate(Integer... values) { // runs on UI thread
			int collected=values[0];
			int found=values[1];

			// values[0] is the matched count and values[1] the total count, as passed to
			// publishProgress. The message shows the total first.
			String msg=String.format(Locale.getDefault(), "%d files.\nFound %d songs.\nPlease wait...", found, collected);
			mProgressDialog.setMessage(msg);
		}


		protected void onCancelled() { // runs on UI thread
			super.onCancelled();
			try
			{
				mProgressDialog.dismiss();
				if (mCallBack != null) mCallBack.onAllFilesCollectedWasCanceled();
			}
			catch (Exception Ex) {
				Ex.printStackTrace();	Log.e(logtag, "CollectAllFilesInDirectory onCancelled() Exception " + Ex.getMessage());
			}
		}


		protected void onPostExecute(List<File> FilesList) { // runs on UI thread
			try
			{
				mProgressDialog.dismiss();
				if (mCallBack != null) mCallBack.onAllFilesCollected(FilesList);
			}
			catch (Exception Ex) {
				Ex.printStackTrace();	Log.e(logtag, "CollectAllFilesInDirectory onPostExecute() Exception " + Ex.getMessage());
			}
		}


		private List<File> RecursivelyCollectFiles(List<File> Files, File DirectoryToSearch)
		{
			File[] entries = DirectoryToSearch.listFiles();
			if (entries == null) return Files; // unreadable directory, skip it
			for (File singleFile : entries) {
				if (singleFile.isDirectory())
				{
					// Once cancelled, subdirectories are no longer entered, so the recursion
					// unwinds without listing more.
					if (!isCancelled())
						Files = RecursivelyCollectFiles(Files, singleFile);
				}
				else {// We found a file.
					// The cancel flag is checked only when a file is reached. cancel(false)
					// interrupts nothing; the scan stops through isCancelled, and onCancelled runs
					// instead of onPostExecute.
					if (m_bWillCancel) cancel(false);
					if (isCancelled()) return Files;

					m_numFilesFound++;

					if (mExtensionsArray != null) {
						// Inspect the extension of the file to allow only specific file types
						// We take care for the case of uppercase chars, we change everything
						// to lowercase before the extension test.
						for (String ext : mExtensionsArray) {
							// Only the file name is lowercased, so extensions must be given in
							// lowercase. For example, ".mp3" matches "Song.MP3".
							if (singleFile.getName().toLowerCase().endsWith(ext)) {
								m_numFilesCollected++;
								Files.add(singleFile);
								// Stops at the first match, so a file that matches two extensions
								// is added only once.
								break;
							}
						}
					} else { // no extension, simply accept all files
						m_numFilesCollected++;
						Files.add(singleFile);
					}

					// update the progress bar
					publishProgress(m_numFilesCollected, m_numFilesFound);
				}
			}
			return Files;
		}
	}


}
