package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * One entry of the audio cache: the state of a track's download or playback, its progress, the
 * path of its cached file and whether that file is complete.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean complete;
	public CacheState state = CacheState.NONE;
	public int progress;
	/**
	 * Empty, not null, until a cached file is known.
	 */
	public String path = "";

	/**
	 * A new entry that is in no cache; it stands in for a missing one.
	 */
	public static CacheItem empty()
	{
		// Each call returns a fresh entry, so changing one changes no other.
		return new CacheItem();
	}
}
