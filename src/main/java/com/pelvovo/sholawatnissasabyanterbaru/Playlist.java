package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order and the shuffle and repeat modes.
 * Built from a screen's resource arrays by {@link PlaylistExpander}, saved and loaded as JSON by
 * {@link PlaylistFile}.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** How the player moves on at the end of a track. */
	public enum LoadMode
	{
		AUTOMATIC
	}

	/** Why {@link #next} is called: by the user, or because the current track has ended. */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	/** Identity of the list; also the asset folder of its bundled tracks. */
	public String id;
	public String title;
	public String description;
	public String author;
	public String category;
	public String image;
	/** Asset folder that bundled tracks' uris are relative to. */
	public String folder;
	public String ownerClassName;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/** Positions of the items in shuffled play order. */
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items)
	{
		this.id = id;
		this.folder = id;
		this.items = items;
		for (int i = 0; i < items.size(); i++)
			order.add(i);
	}

	/**
	 * True when a track list holds an entry that must be expanded in the background: a remote
	 * M3U playlist whose tracks are fetched when the list is expanded.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++)
		{
			if (isM3u(files[i], i < types.length ? types[i] : null))
				return true;
		}
		return false;
	}

	private static boolean isM3u(String file, String type)
	{
		return AudioItem.Type.fromKey(type) == AudioItem.Type.REMOTE && file != null
				&& file.toLowerCase().endsWith(".m3u");
	}

	/**
	 * Called before a screen compares its list with the service's; there is nothing to prepare.
	 */
	public static void sync()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/**
	 * The item at the index, or null outside the list.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * The current index, or -1 when no track is selected.
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return currentIndex == index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Index of the first item equal to the given one, or -1.
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (AudioItem.areSame(items.get(i), item))
				return i;
		}
		return -1;
	}

	/**
	 * Index of the first item with the given uri, or -1.
	 */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	/**
	 * True when the other list is the same playlist, by id.
	 */
	public boolean matches(Playlist other)
	{
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * True only for this very instance, whose order is this one's.
	 */
	public boolean hasSameOrder(Object other)
	{
		return this == other;
	}

	/**
	 * Makes a new random play order; the current track comes first in it.
	 */
	public void shuffle()
	{
		Collections.shuffle(order);
		if (isValidIndex(currentIndex))
		{
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/**
	 * Moves to the next track in play order. At the end of the list ALL_TRACKS starts again;
	 * ONE_TRACK keeps a track that has ended. Returns false when there is no next track.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex))
			return true;
		return step(1);
	}

	/**
	 * Moves to the previous track in play order; ALL_TRACKS goes round from the first to the last.
	 * Returns false when there is no previous track.
	 */
	public boolean previous()
	{
		return !items.isEmpty() && step(-1);
	}

	private boolean step(int by)
	{
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + by : 0;
		if (position < 0 || position >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = (position + items.size()) % items.size();
		}
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
		return true;
	}

	private int positionOf(int index)
	{
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	/**
	 * Builds a playlist: on a screen from its resource arrays at once, or in a playlist manager by
	 * expanding the arrays in the background, where it can be cancelled.
	 */
	public static class PlaylistExpander
	{
		private enum State
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public String id;
		public String title;
		public String description;
		public String author;
		public String category;
		public String image;
		public String ownerClassName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(Context context)
		{
		}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the resource arrays at once; for lists that are not expandable.
		 */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/**
		 * Adds a track for each entry of the parallel arrays; a remote M3U playlist adds the tracks
		 * it lists. Stops early when cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (!begin())
				return this;
			try
			{
				for (int i = 0; i < files.length && state != State.CANCELLED; i++)
				{
					String type = at(trackTypes, i);
					if (isM3u(files[i], type))
						readM3u(files[i], at(descriptions, i));
					else
						items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], AudioItem.Type.fromKey(type)));
				}
				finish(State.DONE);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				finish(State.FAILED);
			}
			return this;
		}

		private static String at(String[] array, int i)
		{
			return (array != null && i < array.length) ? array[i] : null;
		}

		private synchronized boolean begin()
		{
			if (state == State.CANCELLED)
				return false;
			state = State.RUNNING;
			return true;
		}

		private synchronized void finish(State end)
		{
			if (state != State.CANCELLED)
				state = end;
		}

		/**
		 * Reads an extended M3U list: "#EXTINF:seconds,title" before each location; -1 seconds
		 * marks a live stream, anything else a remote file.
		 */
		private void readM3u(String location, String description) throws IOException
		{
			URL base = new URL(location);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				boolean live = false;
				String line;
				while ((line = reader.readLine()) != null && state != State.CANCELLED)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
						live = seconds.trim().startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						items.add(new AudioItem(title, description, new URL(base, line).toString(),
								live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE));
						title = null;
						live = false;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/**
		 * The playlist built so far, or null when expanding failed or was cancelled.
		 */
		public Playlist build()
		{
			if (state == State.FAILED || state == State.CANCELLED)
				return null;
			Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.image = image;
			playlist.ownerClassName = ownerClassName;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public synchronized void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		/**
		 * True when created and not yet expanding.
		 */
		public boolean isPending()
		{
			return state == State.PENDING;
		}
	}

	/**
	 * Saves a playlist to an app-private JSON file and loads it back. A load is cancelled by
	 * setting {@link #state} to CANCELLED from another thread.
	 */
	public static class PlaylistFile
	{
		public enum LoadState
		{
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in wall-clock milliseconds. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file. Throws FileNotFoundException when there is none; a cancelled load returns
		 * early and leaves nothing to build.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (!begin(LoadState.LOADING))
				return;
			try
			{
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1)
					{
						if (state == LoadState.CANCELLED)
							return;
						text.write(buffer, 0, n);
					}
				}
				finally
				{
					in.close();
				}
				JSONObject read = new JSONObject(text.toString("UTF-8"));
				timestamp = read.getLong("timestamp");
				json = read;
				end(LoadState.DONE);
			}
			catch (IOException e)
			{
				end(LoadState.FAILED);
				throw e;
			}
			catch (JSONException e)
			{
				end(LoadState.FAILED);
				throw new IOException("Bad playlist file " + filename, e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException
		{
			begin(LoadState.SAVING);
			try
			{
				timestamp = System.currentTimeMillis();
				byte[] bytes = toJson(playlist, timestamp).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(bytes);
				}
				finally
				{
					out.close();
				}
				end(LoadState.DONE);
			}
			catch (IOException e)
			{
				end(LoadState.FAILED);
				throw e;
			}
			catch (JSONException e)
			{
				end(LoadState.FAILED);
				throw new IOException("Cannot write playlist " + filename, e);
			}
		}

		private synchronized boolean begin(LoadState work)
		{
			if (state == LoadState.CANCELLED)
				return false;
			state = work;
			return true;
		}

		private synchronized void end(LoadState result)
		{
			if (state != LoadState.CANCELLED)
				state = result;
		}

		/**
		 * The playlist that was loaded, or null when nothing was loaded.
		 */
		public Playlist getPlaylist(Context context)
		{
			if (json == null || isCancelled())
				return null;
			try
			{
				return fromJson(json);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * True while reading, or before reading or writing has begun.
		 */
		public boolean isLoading()
		{
			return state == LoadState.LOADING || state == LoadState.PENDING;
		}

		public boolean isSaving()
		{
			return state == LoadState.SAVING;
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
		{
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				items.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("uri", item.uri).put("type", item.type.key).put("artist", item.artist)
						.put("album", item.album).put("year", item.year));
			}
			return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
					.put("title", playlist.title).put("description", playlist.description)
					.put("author", playlist.author).put("category", playlist.category).put("image", playlist.image)
					.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
					.put("loadMode", playlist.loadMode.name()).put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
					.put("order", new JSONArray(playlist.order)).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(text(o, "title"), text(o, "description"), text(o, "uri"),
						AudioItem.Type.fromKey(text(o, "type")));
				item.artist = text(o, "artist");
				item.album = text(o, "album");
				item.year = text(o, "year");
				items.add(item);
			}
			Playlist playlist = new Playlist(text(json, "id"), items);
			playlist.title = text(json, "title");
			playlist.description = text(json, "description");
			playlist.author = text(json, "author");
			playlist.category = text(json, "category");
			playlist.image = text(json, "image");
			playlist.folder = text(json, "folder");
			playlist.ownerClassName = text(json, "ownerClassName");
			playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray order = json.getJSONArray("order");
			if (order.length() == items.size())
			{
				playlist.order.clear();
				for (int i = 0; i < order.length(); i++)
					playlist.order.add(order.getInt(i));
			}
			return playlist;
		}

		/** A string member, or null when absent (JSON null included). */
		private static String text(JSONObject o, String name) throws JSONException
		{
			return o.isNull(name) ? null : o.getString(name);
		}
	}
}
