package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from the descriptor the screen opened; closes it when done.
 */
final class AssetTrackInfoTask extends TagInfoTask<AssetFileDescriptor>
{
	AssetTrackInfoTask(PlaylistInfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException
	{
		try
		{
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
		finally
		{
			asset.close();
		}
	}
}
