package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves the current Playlist. It uses a PlaylistFile for
 * file I/O and Playlist construction and a PlaylistExpander to expand a Playlist from
 * string array resources. Results are reported through broadcasts, and the current status
 * is kept in shared preferences.
 */
public class Audio268458_PlaylistManager extends IntentService {
    /** Playlist object */
    private static Playlist currentPlaylist;

    /** Playlist file loader */
    private volatile Playlist.PlaylistFile loader;
    /** Playlist expander */
    private volatile Playlist.PlaylistExpander expander;

    /** Cancellation request flag */
    private volatile boolean cancelRequested;

    /** Playlist manager state */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // -------------------------------------------------------------------------------------------

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio268458_PlaylistManager() {
        super("Audio268458_PlaylistManager");
    }

    /**
     * Return the current playlist
     *
     * @return Playlist that is currently loaded
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Load playlist file with the given name.
     *
     * @param filename Name of file to load
     * @param maxAgeMillisecs Maximum age of playlist in milliseconds
     * @return Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
    	Playlist p = null;
    	// A fresh loader is created on every call, so onDestroy and a cancel request only ever see
    	// the most recent one.
    	loader = new Playlist.PlaylistFile();

    	if (loader != null) {
        	try {
        		// The time is taken before loading, so the age is measured against the moment the
        		// load began, not when it ended.
        		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
        		// A loader that is still busy here was cancelled while loading; p stays null and
        		// the caller reports CANCELLED_LOADING.
        		if (!loader.isCancelled()) {
	    			if (!loader.hasFailed()) {
			    		// Example: now = 100000 and timestamp = 40000 gives an age of 60000 ms,
			    		// which is not stale under the one-day default of 86400000.
			    		long playlistAge = now - loader.timestamp;
			    		// A negative age means the file's timestamp lies in the future, and it is
			    		// treated as stale. A maxAgeMillisecs of zero or less turns the age check
			    		// off.
			    		if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
			    			setStatus(PlaylistStatus.STALE);
			    		} else {
				    		p = loader.getPlaylist(this);
				    		setStatus(p != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
	        			}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
		    	}
        	} catch (FileNotFoundException fnf) {
        		// No stack trace is printed here, because a missing file is an expected outcome
        		// and is reported only through the status.
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return p;  // non-null only if the Playlist was built
    }

    // -------------------------------------------------------------------------------------------

    /** Name of the shared preferences file */
	private static final String PLAYLIST_MANAGER_PREF_FILE = "com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager";
	/** Key for writing and reading the current status of the service */
	private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

	/**
	 * Read the current status of the playlist manager
	 *
	 * @param context Context for accessing shared preferences
	 * @return Current playlist manager status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from preferences rather than from the instance field, so callers
        // outside the service see the last state that was written.
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
        	// valueOf throws if the stored string is not the name of a PlaylistStatus constant.
        	status = PlaylistStatus.valueOf(
        			preferences.getString(PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

    /**
     * Set the current playlist
     *
     * @param playlist Playlist for media player to reference
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Save the playlist to a file
     *
     * @param p Playlist to save
     * @param filename Name of file to save to
     */
    private void savePlaylist(Playlist p, String filename) {
    	if (p != null) {
        	if (filename != null && !"".equals(filename)) {
        		// SAVING is set before the write, so onDestroy leaves this loader running instead
        		// of cancelling it.
        		setStatus(PlaylistStatus.SAVING);
        		loader = new Playlist.PlaylistFile(p);
	    		if (loader == null) {
	    			return;
	    		}
	    		try {
	            	loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);

	    	    	Intent intent = new Intent();
	    	    	intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
	    	    	sendBroadcast(intent);

	    	    	// Returns early so the error path below runs only for a null playlist, an
	    	    	// empty filename or a failed write.
	    	    	return;
	        	} catch (IOException ioe) {
	    			ioe.printStackTrace();
	        	}
        	}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);

        // filename may be null here; sendErrorBroadcast then leaves out the FILENAME extra.
        sendErrorBroadcast(filename, null);
    }

    // -------------------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus status) {
		// The field is written first, so sendErrorBroadcast reports the status that was just set
		// even if the preferences write fails.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor writer = preferences.edit();
			if (writer != null) {
				writer.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus on another component sees the new
				// value as soon as this returns.
				writer.commit();
			}
		}
	}

	/**
	 * Broadcast an error together with the current status
	 *
	 * @param filename Name of the file concerned, or null
     * @param playlistId Id of the playlist concerned, or null
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Status is always included, because receivers tell the kinds of error apart by it.
    	intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
	    	intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
	    	intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

    	sendBroadcast(intent);
	}

    // -------------------------------------------------------------------------------------------

	/**
	 * Determine if expansion is in process.
	 *
	 * @return True if expanding, false otherwise (including unknown state)
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the playlist is currently being loaded or expanded.
	 *
	 * @return True if loading or expanding, false otherwise (including unknown state)
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if the playlist is currently being saved or expanded.
	 *
	 * @return True if saving or expanding, false otherwise (including unknown state)
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
       super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// cancel pending work since the service is destroyed

    	if (status != PlaylistStatus.SAVING &&  // don't interrupt a save in progress
    			loader != null && (loader.isLoading() || loader.isSaving())) {
	    		// Cancellation is done by setting the state, so it depends on the loader checking
	    		// its state while it works.
	    		loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}

    	super.onDestroy();
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Called on the worker thread for each start intent
     *
     * @param intent Intent to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.action.LOAD".equals(action)) {
        		// LOADING is written first so that isLoadingOrExpanding reports true for the whole
        		// time this runs.
        		setStatus(PlaylistStatus.LOADING);

            	final String filename =
						intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
            	final long maxAgeMillisecs =
            			intent.getLongExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
        						86400000L);  // one day
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename, null);
            	} else {
	            	Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
	    			// Cancellation is checked before the result, so a playlist built just before a
	    			// cancel is thrown away and not broadcast.
	    			if (cancelRequested ||
	    					(loader != null && loader.isCancelled()) || 
	    					(expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		sendErrorBroadcast(filename, null);
	            	} else if (playlist != null) {
		    	    	if (playlist != null) {
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The static playlist is replaced only once a load has succeeded and
		        			// was not cancelled.
		        			currentPlaylist = playlist;
		        			broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
		            		sendBroadcast(broadcastIntent);
		    	    	}
            		} else {
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// status at this point is STALE, NOT_FOUND or ERROR_LOADING, as set by
		    			// loadPlaylistFile.
		    			broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", status.name());
		    			broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
		
		        		sendBroadcast(broadcastIntent);
            		}
            	}
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);

        		String playlistId = null;
        		// Works on a snapshot of the static playlist, so a change to the static field
        		// during expansion does not affect this run.
        		Playlist playlist = currentPlaylist;
            	if (playlist != null) {
            		playlistId = playlist.id;

	        		// A missing resource ID defaults to 0, and getStringArray throws
	        		// Resources.NotFoundException for it.
	        		int filesResId =
    	    				intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResId =
	        				intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsResId =
	        				intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypesResId =
	        				intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	            	final String filename =
    						intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");

	            	// A null filename still lets save be true, and savePlaylist then reports
	            	// ERROR_SAVING.
	            	boolean save = !"".equals(filename) &&
	            			intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            		Playlist expandedPlaylist = null;
            		if (cancelRequested) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	sendErrorBroadcast(null, playlist.id);
				    	return;
            		} else if (playlist != null) {
	    				// expand playlist object (can be cancelled in the middle)
	            		Resources res = getResources();
	                	if (res != null) {
	    					expander = new Playlist.PlaylistExpander(playlist.id,
	    							playlist.title);
	                		if (expander != null) {
		    					String[] files = res.getStringArray(filesResId);
		    					String[] titles = res.getStringArray(titlesResId);
		    					String[] descriptions = res.getStringArray(descriptionsResId);
		    					String[] trackTypes = res.getStringArray(trackTypesResId);

		    					// Metadata is copied onto the expander so that the expanded
		    					// playlist keeps the metadata of its source.
		    					expander.description = playlist.description;
		    					expander.author = playlist.author;
		    					expander.category = playlist.category;
		    					expander.image = playlist.image;

		    					expandedPlaylist = expander.expand(
		    							files, titles, descriptions, trackTypes).build();  // may return null
	                		}
	                	}
            		}
            		
				    // A cancel partway through counts as a cancellation even if expand returned a
				    // partial playlist.
				    if (!(expander != null && expander.isCancelled())) {
	            		if (expandedPlaylist != null) {
			    			setStatus(PlaylistStatus.EXPANDED);
	
	            			// 1. broadcast the expanded playlist
					    	if (expandedPlaylist != null) {
			        			Intent broadcastIntent = new Intent();
			        			broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			currentPlaylist = expandedPlaylist;
			        			broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID",
			        					expandedPlaylist.id);
			
			            		sendBroadcast(broadcastIntent);
					    	}
	
	            			// 2. save it if requested
		            		if (save) {
	            				// This runs after the EXPANDED broadcast, so receivers may see the
	            				// new playlist before the save finishes or fails.
	            				savePlaylist(expandedPlaylist, filename);
		            		}
	            		} else {
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			        		sendErrorBroadcast(null, playlistId);
	            		}
            		} else {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		sendErrorBroadcast(null, playlistId);
            		}
            	} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		sendErrorBroadcast(null, null);
            	}
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.action.SAVE".equals(action)) {
        		setStatus(PlaylistStatus.SAVING);

            	final String filename =
            			intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");

            	// A null current playlist or an empty filename ends in ERROR_SAVING and an error
            	// broadcast.
            	savePlaylist(currentPlaylist, filename);  // if null, calls sendErrorBroadcast
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.action.CANCEL".equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Called each time the service receives a "start service" intent. A cancel intent
     * stops pending work and the service itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
    	if (intent != null) {
            String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.action.CANCEL".equals(action)) {
            	// This runs on the main thread, in parallel with onHandleIntent, which is why the
            	// flag and the worker fields are volatile.
            	cancelRequested = true;

            	if (loader != null) {
            		loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// stopSelf drops the intents still queued, and onDestroy then cancels again
            	// whatever is still running.
            	this.stopSelf();
            }
    	}

    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startid);
    }
}
