package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file over HTTP per start intent, one after another, off the main thread. The
 * start intent carries FROM_URI, TO_PATH, ACCEPT_HEADER, AUTOPLAY, OVERWRITE and
 * UNACCEPTABLE_MIME_TYPES. Each download broadcasts FileDownloader.broadcast.DOWNLOADING, then
 * DOWNLOADED (AUTOPLAY echoed), CANCELLED or ERROR (with ERROR_MESSAGE). The body is written to
 * TO_PATH.part and renamed when complete, so a file at TO_PATH is always whole; without OVERWRITE
 * such a file is kept and reported as downloaded. FileDownloader.action.CANCEL with FROM_URI
 * stops that URI's running download.
 */
public class FileDownloader extends IntentService
{
	private static final String CANCEL = "com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.action.CANCEL";

	/**
	 * The URI whose download is to stop. It is cleared when the next download begins.
	 */
	private volatile String cancelledURI;

	public FileDownloader()
	{
		// Names the worker thread.
		super("FileDownloader");
	}

	/**
	 * A cancel is noted here on the main thread, since the worker is busy with the download it
	 * stops; it is still queued, so that the service stops once all its work is done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			cancelledURI = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String fromURI = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH");
		boolean autoPlay = intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
		// Cleared first, so a cancel aimed at an earlier download of the same URI does not stop
		// this one.
		cancelledURI = null;
		Intent downloading = result("DOWNLOADING", fromURI);
		downloading.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH", toPath);
		sendBroadcast(downloading);
		Intent done;
		File partFile = null;
		try
		{
			File file = new File(toPath);
			if (!file.exists() || intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.OVERWRITE", false))
			{
				partFile = new File(toPath + ".part");
				if (!download(intent, fromURI, partFile))
				{
					// A cancelled download leaves no partial file behind.
					partFile.delete();
					sendBroadcast(result("CANCELLED", fromURI));
					return;
				}
				// Only a finished body is moved into place, so a partial file never appears at
				// TO_PATH.
				if (!partFile.renameTo(file))
				{
					throw new IOException("Cannot rename " + partFile + " to " + file);
				}
			}
			done = result("DOWNLOADED", fromURI);
			done.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH", toPath);
			done.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", autoPlay);
		}
		catch (Exception e)
		{
			if (partFile != null)
			{
				partFile.delete();
			}
			done = result("ERROR", fromURI);
			// Some exceptions carry no message; their toString at least names the class.
			done.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
		}
		sendBroadcast(done);
	}

	/**
	 * Writes the reply body to partFile; false when cancelled before the end. A reply other than
	 * 200 OK, or of an unacceptable type, throws.
	 */
	private boolean download(Intent intent, String fromURI, File partFile) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromURI).openConnection();
		try
		{
			String accept = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// The request is sent here; any code but 200 is treated as an error.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromURI);
			}
			ArrayList<String> badTypes = intent.getStringArrayListExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.UNACCEPTABLE_MIME_TYPES");
			String type = connection.getContentType();
			// Parameters and case are dropped before the check, e.g. "Text/HTML; charset=UTF-8"
			// becomes "text/html", so list entries must be lower case.
			if (type != null && badTypes != null
					&& badTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				throw new IOException("Unacceptable content type " + type + ": " + fromURI);
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Checked once per buffer of up to 8192 bytes, so a cancel takes effect at the
					// next read.
					if (fromURI.equals(cancelledURI))
					{
						return false;
					}
					out.write(buffer, 0, count);
				}
			}
			return true;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private Intent result(String name, String fromURI)
	{
		Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.broadcast." + name);
		// Receivers must list the default category in their filters to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only this app's receivers get the results.
		intent.setPackage(getPackageName());
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", fromURI);
		return intent;
	}
}
