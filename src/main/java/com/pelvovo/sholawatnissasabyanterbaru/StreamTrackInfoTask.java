package com.pelvovo.sholawatnissasabyanterbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
final class StreamTrackInfoTask extends TagInfoTask<String>
{
	StreamTrackInfoTask(PlaylistInfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url)
	{
		// The headers map is empty, so the URL is requested with no extra headers.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
