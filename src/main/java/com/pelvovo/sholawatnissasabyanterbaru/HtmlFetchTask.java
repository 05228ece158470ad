package com.pelvovo.sholawatnissasabyanterbaru;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, 7.html at the root of the stream's server, and delivers it
 * as a StreamMetadata. When the station gives none, onStatus first gets the stream's URL with
 * STATUS_UNREACHABLE or STATUS_MALFORMED, so the screen can skip that station later, and
 * onMetadata then gets null.
 */
final class HtmlFetchTask extends TrackInfoLoader<String, StreamMetadata>
{
	/** The station could not be reached or did not answer with a page. */
	static final int STATUS_UNREACHABLE = -1;
	/** The station's answer is not a status page. */
	static final int STATUS_MALFORMED = -3;

	/** A longer answer is not a status page, e.g. the stream itself. */
	private static final int MAX_PAGE_LENGTH = 8192;
	private static final int TIMEOUT_MILLIS = 15000;

	interface AudioCallback
	{
		void onMetadata(StreamMetadata metadata);

		void onStatus(String url, int status);
	}

	private final AudioCallback callback;
	private String url;
	private int status;

	HtmlFetchTask(AudioCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls)
	{
		// Only the first URL is fetched.
		url = urls[0];
		try
		{
			URL stream = new URL(url);
			String page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
			// Reached only after an answer came back, so a null result from here on is reported as
			// malformed.
			status = STATUS_MALFORMED;
			return StreamMetadata.parse(page);
		}
		catch (IOException e)
		{
			status = STATUS_UNREACHABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		if (metadata == null)
		{
			// onStatus comes first, so the station is known as bad before onMetadata gets null.
			callback.onStatus(url, status);
		}
		callback.onMetadata(metadata);
	}

	/**
	 * Returns the page, or null when it is too long to be a status page or the task was cancelled.
	 */
	private String fetch(URL page) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast servers answer clients that are not browsers with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(page + ": " + connection.getResponseCode());
			}
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8"))
			{
				char[] buffer = new char[1024];
				int count;
				while ((count = reader.read(buffer)) != -1)
				{
					text.append(buffer, 0, count);
					// Checked after each chunk, so a server that sends the stream instead is cut
					// off after about 8 KB.
					if (text.length() > MAX_PAGE_LENGTH || isCancelled())
					{
						return null;
					}
				}
			}
			return text.toString();
		}
		finally
		{
			connection.disconnect();
		}
	}
}
