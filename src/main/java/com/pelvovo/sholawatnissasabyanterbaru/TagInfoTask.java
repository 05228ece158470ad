package com.pelvovo.sholawatnissasabyanterbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Base of the tag readers: reads a file's artist, album and year with MediaMetadataRetriever and
 * hands them to the callback as a PlaylistInfo, or null when the file cannot be read.
 */
abstract class TagInfoTask<Params> extends TrackInfoLoader<Params, PlaylistInfo>
{
	private final PlaylistInfoCallback callback;

	TagInfoTask(PlaylistInfoCallback callback)
	{
		this.callback = callback;
	}

	abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

	@Override
	protected PlaylistInfo doInBackground(Params... sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first source is read. Any others are ignored.
			setDataSource(retriever, sources[0]);
			PlaylistInfo info = new PlaylistInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		}
		catch (IOException | RuntimeException e)
		{
			// Any failure to open or read gives null rather than an exception, so the callback is
			// still called.
			return null;
		}
		finally
		{
			try
			{
				// Runs on every path. release is declared to throw IOException, so it needs its
				// own catch.
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(PlaylistInfo info)
	{
		// Runs on the UI thread, and is not called once the task has been cancelled.
		callback.onPlaylistInfo(info);
	}
}
