package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Where the audio cache keeps its files, and the user's cache settings from the app's default
 * preferences. Caching and auto-download are on until a preference turns them off.
 */
final class CacheSettings
{
	private static final String KEY_CACHE_ENABLED = "cache_enabled";
	private static final String KEY_AUTO_DOWNLOAD = "auto_download";

	private CacheSettings()
	{
	}

	/**
	 * The folder of the cached audio files, in the app's own storage; null before the application
	 * has started.
	 */
	static File getDirectory()
	{
		Context context = AndromoApplication.getContext();
		// Under the app's internal files folder, so it goes away with the app's data.
		return context != null ? new File(context.getFilesDir(), "audio_cache") : null;
	}

	/**
	 * True when the cache folder exists or can be made.
	 */
	static boolean isStorageAvailable()
	{
		File directory = getDirectory();
		// mkdirs also makes missing parents, and is false when the folder cannot be made.
		return directory != null && (directory.isDirectory() || directory.mkdirs());
	}

	/**
	 * Whether cached files are kept; when off, the screens unmark every complete entry.
	 */
	static boolean isCacheEnabled()
	{
		return getFlag(KEY_CACHE_ENABLED);
	}

	/**
	 * Whether the screens start the downloads of queued entries.
	 */
	static boolean isAutoDownloadEnabled()
	{
		return getFlag(KEY_AUTO_DOWNLOAD);
	}

	private static boolean getFlag(String key)
	{
		Context context = AndromoApplication.getContext();
		// Without a context a flag reads as true, the same as its default.
		return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
	}
}
