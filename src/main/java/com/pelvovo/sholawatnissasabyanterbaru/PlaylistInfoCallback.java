package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Receives the tags read from a track.
 */
public interface PlaylistInfoCallback
{
	/**
	 * Called when reading is done, with null if no tags were found.
	 */
	void onPlaylistInfo(PlaylistInfo info);
}
