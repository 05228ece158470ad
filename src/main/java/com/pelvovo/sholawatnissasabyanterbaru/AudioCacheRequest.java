package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * The audio cache's entries, each keyed by the URI of the track it caches.
 */
public interface AudioCacheRequest
{
	/**
	 * Told of every change of an entry's state.
	 */
	interface Listener
	{
		/**
		 * AudioCacheMap calls this after the state is stored, with the new state, and only when
		 * the state actually changed.
		 */
		void onStatusChanged(String fromURI, CacheItem.CacheState status);
	}

	/**
	 * In AudioCacheMap, an unknown URI gives an empty item rather than null and adds no entry.
	 */
	CacheItem getItem(String fromURI);

	String getDirectory();

	void setListener(Listener listener);

	void setProgress(String fromURI, int progress);

	void setItemStatus(String fromURI, int progress, CacheItem.CacheState status);

	void setStatus(String fromURI, CacheItem.CacheState status);

	void setPath(String fromURI, String path);

	void setComplete(String fromURI, boolean isComplete);

	boolean contains(String fromURI);

	boolean isCached(String fromURI);

	CacheItem.CacheState getStatus(String fromURI);

	String getPath(String fromURI);

	String getFileName(String fromURI);

	/**
	 * The argument should end in the file's extension, because that extension is copied into the
	 * generated name.
	 */
	String generateFileName(String fromURIWithExtension);
}
