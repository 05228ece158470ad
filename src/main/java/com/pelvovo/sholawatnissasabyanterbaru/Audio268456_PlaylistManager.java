package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides a memory-cached "Current" playlist that can be saved to and loaded from a file.
 * Also builds playlists by expanding resource string arrays into full playlists.
 * Extends {@linkplain IntentService} and will therefore work in the background.
 * Broadcasts actions when complete (or on error).
 */
public class Audio268456_PlaylistManager extends IntentService {

	/**
	 * The Current playlist. Use static get/set methods to read/modify.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * For doing all the file accesses
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;

	/**
	 * For expanding playlist items
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Gets the current playlist (which may be null or invalid!)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Checks if the playlist manager is expanding items
	 * @param context
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Checks if the playlist manager is loading OR expanding items
	 * @param context
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Checks if the playlist manager is saving OR expanding items
	 * @param context
	 * @return true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/** 
	 * Reads the playlist manager's current status.
	 * For this to be reliable the manager must set its status correctly
	 * @param context
	 * @return the playlistManager's current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status lives in private shared preferences rather than only in the field, so other
		// components can read it through this static method without binding to the service.
		SharedPreferences state = context.getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager", MODE_PRIVATE);
		if ((state != null) && (state.contains("STATUS"))) {
			String statusName = state.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, so renaming or removing a constant can break readers of
			// older stored values.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * True if the user has selected cancel 
	 */
	private volatile boolean cancelled = false;

	/**
	 * Status of the current load/save/expand operation
	 * See {@link #setStatus} and {@link #readStatus} for how this value is saved/loaded.
	 * Only IntentService handler method {@link #onHandleIntent} sets this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Loads the Current playlist from disk.
	 * First checks the age of the file. If older than maxAgeMillis then do not load it
	 * @param fileName Name of the playlist file to load
	 * @param maxAgeMillis will only load if less than this age in millisecs
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
		Playlist currentPlaylist = null;

		// Create a new handler for the playlist file
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Load the playlist file
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// We didn't get the file: it was cancelled, or the read failed
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// A negative age means the file timestamp is in the future; the check below treats
				// that as invalid.
				long fileAge = timeNow - playlistFile.timestamp;
				// A maxAgeMillis of zero or less turns the age check off and the file is always
				// read. For example, with the default of 86400000 (24*60*60*1000), a file 90000000
				// ms old is reported STALE and returns null.
				if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
					// If the file age is invalid, or older than maxAgeMillis,
					// then do not load the playlist
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// A file whose contents build no playlist counts as a load error.
					currentPlaylist = playlistFile.getPlaylist(this);
					setStatus(currentPlaylist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// No file exists
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Error loading items from the file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return currentPlaylist;
	}


	/**
	 * Attempts to save the given playlist to a file
	 * @param playlist to save
	 * @param fileName filename to save to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;

		// Null or empty input skips the save, but still reports ERROR_SAVING below with a null
		// filename.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			// Save the playlist
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					// The flag is set only after save returns without throwing, so any IOException
					// falls through to the error report.
					saved = true;
					// It works! Let everyone know
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcast);
				}
				catch (IOException e) {
					// Saving failed; reported below
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	public Audio268456_PlaylistManager() {
		super("Audio268456_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is checked here, before queueing, because onHandleIntent runs intents one at a
		// time. Handling it there would wait until the current load or expand had finished.
		if ((intent != null) && "com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// CANCEL action
			cancelled = true;
			
			// Cancel any loading or expanding in progress
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// CANCEL is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// If possible, cancel any file loading still in progress
		if (status != PlaylistStatus.SAVING) { // Don't cancel saving
			if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		// Cancel any expanding still in progress
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.action.LOAD".equals(action)) {
				// LOAD action
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours in milliseconds.
				final long maxAge = intent.getLongExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

				// Do not attempt to load an invalid filename
				if ((filename != null) && !"".equals(filename)) {
					// Load the playlist from the given filename
					final Playlist playlist = loadPlaylistFile(filename, maxAge);
					// The loaded result is used only if neither the service, the file loader nor
					// any earlier expander was cancelled.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if ((playlist != null)) {
							if (playlist != null) {
								// We received an updated Current playlist, so notify interested clients
								final Intent broadcast = new Intent();
								broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only when a playlist was loaded
								// and nothing was cancelled.
								currentPlaylist = playlist;
								broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else {
							// Tell clients the playlist was not loaded, and why
							final Intent broadcast = new Intent();
							broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylistFile set, such as STALE or
							// NOT_FOUND, which tells clients why nothing was loaded.
							broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND action
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();

				Playlist expandedPlaylist = null;
				String errorPlaylistId = null;
				if (playlist != null) {
					// Store the playlist ID for any errors which may be reported
					errorPlaylistId = playlist.id;
					
					// A missing extra gives 0, which is not a valid resource ID. getStringArray
					// would then throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(filename)
							&& intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// The cancelled flag is never reset, so once CANCEL has been received, every
					// later expand in this service instance reports cancelled.
					if (cancelled) {
						// Expansion was cancelled before it started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						// Expand the playlist
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.image = playlist.image;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander field may still hold the expander from an earlier intent if no
					// new one was created in this call.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// Expansion was cancelled while running
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// We have an expanded playlist
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// We received an updated Current playlist, so notify interested clients
							final Intent broadcast = new Intent();
							broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before clients are
							// told, so receivers can read it straight away.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs on this same worker thread and changes the status from
						// EXPANDED to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							// Save the playlist
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errorPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE action
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL is handled in onStartCommand
			}
		}
	}


  	private void setStatus(PlaylistStatus newStatus) {
  		// The field is updated first so that broadcastError, which reads it, reports the new
  		// status.
  		status = newStatus;
  		final SharedPreferences state = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager", MODE_PRIVATE);
  		if (state != null) {
			final SharedPreferences.Editor ed = state.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the value as soon as this
				// returns. apply would not guarantee that.
				ed.commit();
			}
		}
	}


  	/**
  	 * <p>Broadcasts a common ERROR action followed by status name, filename (if not null)
	 * and playlistId (if not null)</p>
	 * <p>Member {@linkplain #status} is used for the Status description.</p>
  	 * @param filename Name of the file being loaded (if any)
  	 * @param playlistId Playlist being expanded (if any)
  	 */
  	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the current field, so setStatus must be called before this method.
		broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

}
