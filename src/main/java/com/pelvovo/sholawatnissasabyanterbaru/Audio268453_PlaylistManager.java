/*
 * Background worker that loads, expands and saves a playlist one intent at a time on its own
 * handler thread, keeping the result in the static currentPlaylist. Each step writes its
 * PlaylistStatus both to the volatile status field and to a private SharedPreferences entry, so
 * other components can poll progress through readStatus and the isX helpers. Outcomes are
 * announced by broadcasts whose extras carry the file name, playlist id or status. LOAD reads a
 * file and rejects it when too old. EXPAND builds a new playlist from currentPlaylist plus four
 * string-array resources. SAVE writes currentPlaylist to a file, and CANCEL is acted on in
 * onStartCommand on the main thread.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static com.pelvovo.sholawatnissasabyanterbaru.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio268453_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives each service instance; other classes reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * broadcastError reports this value, so setStatus must be called before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio268453_PlaylistManager()
	{
		// the name is used for the worker thread
		super("Audio268453_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Keeps the loader in fileLoader so a cancel can reach it mid-load. Returns a playlist only if
	 * the load neither failed nor was cancelled and the file is not stale; otherwise returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled load leaves the caller's status
	 * unchanged, and a staleDurationMillis of zero or less turns off the age check.
	 */
	private Playlist loadFile(String playlistFilePath, long staleDurationMillis)
	{
		Playlist pl = null;
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null)
			try
			{
				// now is taken before loading, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, playlistFilePath);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
				{
					long age =  now - fileLoader.timestamp;
					// With the default 86,400,000 ms, a file stamped 25 hours ago is stale; a
					// timestamp in the future gives a negative age and is stale too.
					if (staleDurationMillis > 0 && (age < 0 || age > staleDurationMillis))
					{
						setStatus(STALE);
					}
					else
					{
						pl = fileLoader.getPlaylist(this);
						setStatus(pl != null ? FRESH : ERROR_LOADING);
					}
				}
				else if (fileLoader.hasFailed())
				{
					setStatus(ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		return pl;
	}

	/* package - use to query status from other classes */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus value = UNKNOWN;
		// Reads the same preferences file and STATUS key that setStatus writes, and returns
		// UNKNOWN if the key was never written; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		return value;
	}

	/* package - use to set from other classes */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * A null playlist, or a null or empty path, skips the save. An IOException falls through as
	 * well, and both end in ERROR_SAVING plus an error broadcast carrying the path.
	 */
	private void savePlaylist(Playlist playlist, String filePath)
	{
		if (playlist != null && filePath != null && !"".equals(filePath))
		{
			setStatus(SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null)
				return;
			try
			{
				fileLoader.save(this, filePath);
				setStatus(SAVED);

				// send broadcast with file path of saved file
				Intent broadcast = new Intent();
				broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filePath);
				sendBroadcast(broadcast);

				// This return keeps a successful save from reaching the ERROR_SAVING path below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * Every caller runs inside onHandleIntent, so the blocking commit stays on the worker thread.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("STATUS", value.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Receivers tell failure kinds apart by the STATUS extra; file name and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filePath, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null)
			broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filePath);
		if (playlistId != null)
			broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * These read the stored status rather than the field, so they work without a service instance;
	 * a status left from an earlier run also counts.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// An active save is allowed to finish; otherwise a loading or saving loader is marked
		// cancelled, while any pending or running expansion is cancelled.
		if (status != SAVING)
			if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving()))
			{
				fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is set before the path is checked, so a missing path briefly reports
				// LOADING before ERROR_LOADING.
				setStatus(LOADING);

				String filePath = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long staleDurationMillis = intent.getLongExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filePath != null && !"".equals(filePath))
				{
					Playlist playlist = loadFile(filePath, staleDurationMillis);
					// A cancel flagged during the load wins, and even a successfully loaded
					// playlist is dropped.
					if (cancelRequested || ((fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())))
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filePath, null);
					}
					else
					{
						if (playlist != null)
						{
							// announce the loaded playlist
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filePath);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// Without a cancel, a null result means STALE, NOT_FOUND or
							// ERROR_LOADING, and the STATUS extra says which.
							Intent broadcast = new Intent();
							broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filePath);
							sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(ERROR_LOADING);
					broadcastError(filePath, null);
				}
			}
			else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(EXPANDING);
				// With no playlist from an earlier LOAD or setCurrentPlaylist, ERROR_EXPANDING is
				// broadcast with only the status extra.
				Playlist pl = currentPlaylist;
				if (pl != null)
				{
					String playlistId = pl.id;
					// Each id defaults to 0, so the caller must supply all four for getStringArray
					// to find the arrays.
					int filesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
					// A null FILENAME still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist newPlaylist = null;
					if (cancelRequested)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander is stored in its field before expand runs, so
							// onStartCommand or onDestroy can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null)
							{
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = pl.description;
								expander.image = pl.image;
								expander.author = pl.author;
								expander.category = pl.category;
								newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// A cancelled expander takes precedence over any playlist it returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						// EXPANDED is set and broadcast before the optional save, so receivers may
						// see SAVING and then SAVED or ERROR_SAVING afterwards.
						setStatus(EXPANDED);
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(SAVING);

				// Saves whatever currentPlaylist holds now, which may come from an earlier LOAD or
				// EXPAND in this queue.
				Playlist playlistToSave = currentPlaylist;
				String filePath = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filePath);
			}
			else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so CANCEL takes effect without
		// waiting behind the job in progress. The CANCEL intent still goes to super and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelRequested = true;
				if (fileLoader != null)
				{
					fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
