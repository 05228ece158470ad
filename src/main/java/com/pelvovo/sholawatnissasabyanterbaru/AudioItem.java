package com.pelvovo.sholawatnissasabyanterbaru;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Kind of track, named in the track-type resource arrays by {@link #key}.
	 */
	public enum Type
	{
		ASSET("asset"), REMOTE("remote"), LIVE_STREAM("stream");

		final String key;

		Type(String key)
		{
			this.key = key;
		}

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * The type named by a track-type string; an unknown or missing string is a bundled asset.
		 */
		static Type fromKey(String key)
		{
			for (Type type : values())
			{
				// Matching trims and ignores case, so " Stream " gives LIVE_STREAM. Null is
				// compared as an empty string, which matches no key and so falls back to ASSET.
				if (type.key.equalsIgnoreCase(key == null ? "" : key.trim()))
					return type;
			}
			return ASSET;
		}
	}

	/**
	 * Every call to empty() returns this one instance. Its fields are public, so a change to it is
	 * seen by all callers.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

	public String title;
	public String description;
	/** Stream or file URL, or the asset path relative to the playlist's folder. */
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem(String title, String description, String uri, Type type)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * A shared item that matches no real track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * True for remote files, which can be downloaded to the cache.
	 */
	public boolean isDownloadable()
	{
		// Live streams are remote but not downloadable.
		return type == Type.REMOTE;
	}

	/**
	 * True when the uri is a web address worth sharing (remote files and streams).
	 */
	public boolean isRemote()
	{
		// This is true for live streams as well as remote files.
		return type != Type.ASSET;
	}

	public boolean isSameTrack(AudioItem other)
	{
		// Two items match only when the type, the uri and all five text fields are equal.
		// TextUtils.equals treats two nulls as equal.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
				&& TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
				&& TextUtils.equals(year, other.year);
	}

	/**
	 * Null-safe {@link #isSameTrack}.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same track; a single null does not.
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// createFromParcel reads the fields back in exactly this order, with the type last as its
		// enum name.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The type is passed as null here and set last, following the write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
