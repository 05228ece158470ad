/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a broadcast. The playlist that loads or expands successfully is
 * kept in a static field, so later expand and save requests, and other components, can use it.
 * Every status change is also committed to private shared preferences, so other components can
 * query it through the static helpers without binding to the service. A cancel intent is handled
 * in onStartCommand on the main thread: it sets flags and cancels the running loader or expander,
 * and the worker checks them once its step returns.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268461_PlaylistManager extends IntentService
    {
	public static final String ACTION_LOAD = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_PLAYLIST_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_CANCEL = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS";
	
	public static final String PLAYLISTMANAGER_SHARED_PREFS_NAME = "com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus enum name.
	 */
	static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives the service instance; it is replaced only after a successful load or
	 * expand, and is read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value written to preferences; volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never reset, so once cancelled, later intents handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelRequested = false;
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel work that the worker thread
	 * is still running.
	 */
	private volatile Playlist.PlaylistFile playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}

	/**
	 * Returns the loaded playlist, or null; in either case the status it sets explains the result.
	 * Example: with maxAgeMS 86400000 (one day) and a file timestamp 25 hours old, the age is
	 * 90000000, which is over the limit, so the status becomes STALE and null is returned. A
	 * timestamp in the future also counts as stale. A maxAgeMS of zero or less skips the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS)
		{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader != null) 
			{
			 try
			  	{
			  	// Taken before load, so the age is measured from when loading started.
			  	long now = System.currentTimeMillis();
			  	playlistLoader.load(this, filename);
			  	if(playlistLoader.hasFailed())
			  		setStatus(PlaylistStatus.ERROR_LOADING);
			  	// A cancelled load sets no status here; onHandleIntent sees isCancelled and
			  	// reports CANCELLED_LOADING.
			  	if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
			  		playlist = null;
			  	else
			  		{
			  		long playlistAge = now - playlistLoader.timestamp;
					if(maxAgeMS > 0 && (playlistAge < 0 || playlistAge > maxAgeMS))
			  			setStatus(PlaylistStatus.STALE);
			  		else 
			  			{
			  			playlist = playlistLoader.getPlaylist(this);
			  			setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
			  			}
			  		}
			  	}
			 catch(FileNotFoundException fnf)
			  	{
			  	setStatus(PlaylistStatus.NOT_FOUND);
			  	}
			catch(IOException ioe)
			  	{
			  	ioe.printStackTrace();
			  	setStatus(PlaylistStatus.ERROR_LOADING);
			  	}
			}
		return playlist;
		}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf would throw on a string that isn't
	 * a constant name, but setStatus writes only enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
		{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));		
		return status;
		}
	
	static void setCurrentPlaylist(Playlist playlist)
		{
		currentPlaylist = playlist;
		}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes SAVING, then SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
    	if(playlist == null || filename == null || "".equals(filename))
    		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		}
		else
			{
			setStatus(PlaylistStatus.SAVING);
	    	// Stored in the shared field, but onDestroy skips cancelling it while the status is
	    	// SAVING, so an unfinished save is not cut off.
	    	playlistLoader = new Playlist.PlaylistFile(playlist);
	    	if(playlistLoader == null)
	    		return;
	    	else
	    		{
	    		try
		    		{
	    			playlistLoader.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			Intent ii = new Intent();
	    			ii.setAction(Audio268461_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    			ii.addCategory(Intent.CATEGORY_DEFAULT);
	    			ii.putExtra(Audio268461_PlaylistManager.EXTRA_FILENAME, filename);
	    			sendBroadcast(ii);
		    		}
	    		catch(IOException ioe)
		    		{
	    			ioe.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
		    		}
	    		}
			}
		}
	
	/**
	 * Uses commit, which writes synchronously, so a getStatus call made right after this one
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
				{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
				}
			}
		}

	/**
	 * Carries the current status name, so setStatus must run before this call for receivers to
	 * learn which failure happened.
	 */
	private void broadcastError(String filename, String playlistId)
		{
	    Intent ii = new Intent();
	    ii.setAction(Audio268461_PlaylistManager.BROADCAST_ERROR);
	    ii.addCategory(Intent.CATEGORY_DEFAULT);
	    ii.putExtra(Audio268461_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
			ii.putExtra(Audio268461_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			ii.putExtra(Audio268461_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(ii);	
		}
	
	static boolean isExpanding(ContextWrapper context)
		{
		return getStatus(context) == PlaylistStatus.EXPANDING;
		}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
		}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
		}
	
	@Override
	public void onCreate()
		{
		super.onCreate();
		}
	
	@Override
	public void onDestroy()
		{
		// Cancels a running load, or a save under a non-SAVING status; a save whose status is
		// SAVING is left to finish.
		if(status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
		}
	
	public Audio268461_PlaylistManager()
		{
		// The name passed to IntentService labels its worker thread.
		super("Audio268461_PlaylistManager");
		}
	
	@Override
	protected void onHandleIntent(Intent intent)
		{
		if(intent != null)
			{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
				{
				// Set before validation, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename))
					{
				    setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
					}
				else 
					{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancel wins even if a playlist came
					// back.
					if(cancelRequested 
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
						{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
						}
					else if(playlist != null)
						{
				    	if(playlist != null)
				    		{
				    		Intent ii = new Intent();
				    		ii.setAction(Audio268461_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				    		ii.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		ii.putExtra(EXTRA_FILENAME, filename);
				    		sendBroadcast(ii);	
				    		}
						}
					else
				    	{
			    		// The status extra tells receivers why loading failed, such as NOT_FOUND,
			    		// STALE or ERROR_LOADING.
			    		Intent ii = new Intent();
			    		ii.setAction(Audio268461_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			    		ii.addCategory(Intent.CATEGORY_DEFAULT);
			    		ii.putExtra(Audio268461_PlaylistManager.EXTRA_STATUS, status.name());
			    		ii.putExtra(EXTRA_FILENAME, filename);
			    		sendBroadcast(ii);
				    	}
					}
				}
			else if(ACTION_EXPAND.equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				if(currentPlaylist == null)
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				else 
					{
					// Captured before currentPlaylist can be replaced, so error broadcasts name
					// the playlist that was being expanded.
					final String playlistId = currentPlaylist.id;
					// All four ids must be supplied. Resources.getStringArray throws
					// NotFoundException for an id that does not exist, such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a non-empty name. A null filename passes this test,
					// but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelRequested)
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
						}
					else if(currentPlaylist != null)
						{
						Resources res = getResources();
						if(res != null)
			        		{
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(playlistExpander != null)
				        		{
				        		String[] files = res.getStringArray(filesResId);
				        		String[] titles = res.getStringArray(titlesResId);
				        		String[] descriptions = res.getStringArray(descriptionsResId);
				        		String[] trackTypes = res.getStringArray(trackTypesResId);
	
				        		// The expander's constructor takes only the id and title, so the
				        		// remaining metadata is copied over from the current playlist.
				        		playlistExpander.author = currentPlaylist.author;
				        		playlistExpander.description = currentPlaylist.description;
				        		playlistExpander.category = currentPlaylist.category;
				        		playlistExpander.image = currentPlaylist.image;
				        		playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				        		}
			        		}
						}
					// Checked before the null result, so an expansion cancelled midway reports
					// CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if((playlistExpander != null && playlistExpander.isCancelled()))
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						}
					else if(playlist == null)
						{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						}
			    	else
			    		{
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null)
				    		{
				    		Intent ii = new Intent();
				    		ii.setAction(Audio268461_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				    		ii.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The expanded playlist replaces the current one before the broadcast
				    		// goes out, so receivers that read getCurrentPlaylist see it.
				    		currentPlaylist = playlist;
				    		ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		sendBroadcast(ii);
				    		}
						// Runs after the EXPANDED broadcast; the status then moves on to SAVING,
						// and from there to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
				    		savePlaylist(playlist, filename);
			    		}
					}
				}
			else if(ACTION_SAVE.equals(action))
				{
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded, currentPlaylist is null, and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
			else if(ACTION_CANCEL.equals(action))
				{
				// Do nothing
				}
			}
		}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy. The cancel intent is still passed to super, and onHandleIntent
	 * then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
			{
			cancelRequested = true;
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
		}

	}
