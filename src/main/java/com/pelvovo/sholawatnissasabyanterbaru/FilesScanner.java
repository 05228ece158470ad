package com.pelvovo.sholawatnissasabyanterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells its callback on the main thread whether
 * every one of them is gone.
 */
public class FilesScanner extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onComplete(boolean success);
	}

	private final Callback callback;

	public FilesScanner(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A file that does not exist counts as deleted; one failure does not stop the others.
			if (file.exists() && !file.delete())
			{
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// Runs on the main thread.
		callback.onComplete(deleted);
	}
}
