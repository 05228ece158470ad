package com.pelvovo.sholawatnissasabyanterbaru;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries in memory. A setter given an unknown URI adds its entry. It travels
 * between the cache services as a parcel and is kept in an index file, both in the JSON form of
 * toJson. The listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements AudioCacheRequest, Parcelable
{
	/**
	 * This instance is shared, and a setter called on it adds an entry that every user of EMPTY
	 * sees.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			try
			{
				return fromJson(in.readString());
			}
			catch (JSONException e)
			{
				// createFromParcel cannot throw JSONException, so bad JSON in a parcel surfaces as
				// an unchecked exception.
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * The listener is not written by toJson, so a map read back from a parcel or a file has no
	 * listener.
	 */
	private Listener listener;

	/**
	 * The map written by toJson.
	 */
	static AudioCacheMap fromJson(String text) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); )
		{
			String uri = uris.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = new CacheItem();
			item.complete = entry.getBoolean("complete");
			// A missing key throws JSONException. A state name this enum lacks makes valueOf throw
			// IllegalArgumentException.
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.progress = entry.getInt("progress");
			item.path = entry.getString("path");
			map.items.put(uri, item);
		}
		return map;
	}

	/**
	 * One JSON object with an object per entry under its URI.
	 */
	synchronized String toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("complete", item.complete)
					.put("state", item.state.name())
					.put("progress", item.progress)
					.put("path", item.path));
		}
		return json.toString();
	}

	/**
	 * This creates the entry on first use. Since it changes the map, it is called only while the
	 * lock is held.
	 */
	private CacheItem itemFor(String fromURI)
	{
		CacheItem item = items.get(fromURI);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String fromURI)
	{
		CacheItem item = items.get(fromURI);
		// Unlike the setters, an unknown URI adds no entry and reads as the empty item.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getDirectory()
	{
		File directory = CacheSettings.getDirectory();
		return directory != null ? directory.getPath() : "";
	}

	@Override
	public synchronized void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromURI, int progress)
	{
		itemFor(fromURI).progress = progress;
	}

	/**
	 * The two calls take the lock separately, so another thread can see the new progress before
	 * the new state.
	 */
	@Override
	public void setItemStatus(String fromURI, int progress, CacheItem.CacheState status)
	{
		setProgress(fromURI, progress);
		setStatus(fromURI, status);
	}

	/**
	 * The listener is told outside the lock, and only when the state changes.
	 */
	@Override
	public void setStatus(String fromURI, CacheItem.CacheState status)
	{
		Listener changeListener;
		synchronized (this)
		{
			CacheItem item = itemFor(fromURI);
			if (item.state == status)
			{
				return;
			}
			item.state = status;
			// The listener is read inside the lock but called after it, so it never runs while
			// this map's lock is held.
			changeListener = listener;
		}
		if (changeListener != null)
		{
			changeListener.onStatusChanged(fromURI, status);
		}
	}

	@Override
	public synchronized void setPath(String fromURI, String path)
	{
		// A null path is stored as an empty string.
		itemFor(fromURI).path = path != null ? path : "";
	}

	@Override
	public synchronized void setComplete(String fromURI, boolean isComplete)
	{
		itemFor(fromURI).complete = isComplete;
	}

	@Override
	public synchronized boolean contains(String fromURI)
	{
		return items.containsKey(fromURI);
	}

	/**
	 * True when the entry's file finished downloading and has not been deleted since.
	 */
	@Override
	public synchronized boolean isCached(String fromURI)
	{
		CacheItem item = items.get(fromURI);
		return item != null && item.complete;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String fromURI)
	{
		return getItem(fromURI).state;
	}

	@Override
	public synchronized String getPath(String fromURI)
	{
		return getItem(fromURI).path;
	}

	@Override
	public String getFileName(String fromURI)
	{
		return new File(getPath(fromURI)).getName();
	}

	/**
	 * A path in the cache folder named after the URI, the same each time for the same URI, and
	 * keeping the URI's file extension.
	 */
	@Override
	public String generateFileName(String fromURIWithExtension)
	{
		// nameUUIDFromBytes gives a name-based UUID, so the same URI always yields the same name.
		// For example, an address ending in a.mp3 becomes a 36-character UUID followed by .mp3.
		String name = UUID.nameUUIDFromBytes(fromURIWithExtension.getBytes(StandardCharsets.UTF_8)).toString();
		// This is an empty string when the URI has no extension, and the name then gets no dot.
		String extension = MimeTypeMap.getFileExtensionFromUrl(fromURIWithExtension);
		if (extension.length() > 0)
		{
			name = name + "." + extension;
		}
		return new File(getDirectory(), name).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		try
		{
			// The parcel holds the same JSON text as the index file, so createFromParcel can reuse
			// fromJson.
			dest.writeString(toJson());
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
