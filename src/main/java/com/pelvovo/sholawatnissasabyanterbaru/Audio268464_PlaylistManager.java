/*
 * An IntentService that handles three kinds of playlist work on its worker thread: expanding the
 * current playlist from resource string arrays, loading a saved playlist file subject to an age
 * limit, and saving a playlist to a file. Each step records a PlaylistStatus in private shared
 * preferences through setStatus, so other components can poll readStatus and the is* helpers
 * without binding. Results are reported as broadcasts (expanded, loaded, not loaded, saved or
 * error). The static currentPlaylist is the input for EXPAND and SAVE, and a successful expand or
 * load replaces it. A cancel request arrives through onStartCommand on the main thread and marks
 * the live loader or expander, and onHandleIntent checks those marks once the work returns.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268464_PlaylistManager extends IntentService
{
  /**
   * Holds the PlaylistFile of the latest load or save. It is volatile so that a cancel on the main
   * thread sees the object the worker thread is using.
   */
  private volatile Playlist.PlaylistFile loader;
  /**
   * Holds the expander of the latest EXPAND request, volatile for the same cross-thread cancel as
   * the loader.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last status set. It supplies the STATUS extra of broadcasts and the
   * saving check in onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by the CANCEL action. It is checked before an expansion starts and after a load returns.
   */
  private volatile boolean cancelled;
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  /**
   * Returns UNKNOWN when the preferences or the key are absent. Otherwise it parses a name that
   * setStatus wrote, and valueOf throws IllegalArgumentException on any string that is not an enum
   * constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * True while a load or an expansion is the recorded step, read from preferences rather than from
   * the instance field.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * True while a save or an expansion is the recorded step.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
  
  public Audio268464_PlaylistManager() { super("Audio268464_PlaylistManager"); }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here on the main thread so that it takes effect while the worker is still
    // busy. The intent is still passed to super and queued, and onHandleIntent then ignores it.
    if ((intent != null) && ("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
    // An in-progress save is left to finish when the status is SAVING. Otherwise a loading or
    // saving loader is marked cancelled as the service goes down.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = currentPlaylist;
        if (pl != null) {
          String plId = pl.id;
          // Each resource id defaults to 0 when the extra is missing. Resources.getStringArray
          // throws NotFoundException for an id that does not exist, so callers must supply all
          // four ids.
          int filesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test. If the flag is set, savePlaylist still
          // rejects the null name and reports ERROR_SAVING after the expansion broadcast.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          // A cancel that arrived before this request started ends it before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            return;
          }
          else {
            if (pl != null) {
              Resources r = getResources();
              if (r != null) {
                // The expander is stored in the field before expand runs so that a CANCEL can
                // reach it mid-expansion.
                expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                if (expander != null) {
                  // The four arrays are handed to expand in the same order and are used as
                  // parallel per-track data.
                  String[] mediaFiles = r.getStringArray(filesResId);
                  String[] titles = r.getStringArray(titlesResId);
                  String[] descriptions = r.getStringArray(descriptionsResId);
                  String[] trackTypes = r.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander playlistExpander = expander;
                  // Playlist-level metadata is copied from the current playlist, so the expanded
                  // playlist keeps its title, description, author and category.
                  playlistExpander.title = pl.title;
                  playlistExpander.description = pl.description;
                  playlistExpander.author = pl.author;
                  playlistExpander.category = pl.category;
                  expandedPlaylist = playlistExpander.expand(mediaFiles, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Cancellation is tested first, so a cancelled expansion is reported as
          // CANCELLED_EXPANDING even when build returned a playlist.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist see the expanded one.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, plId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86400000 ms, which is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // All three cancel marks are checked before the result is used. A cancel during the load
          // therefore yields CANCELLED_LOADING even if a playlist came back.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = loadedPlaylist;
              broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else {
            // The STATUS extra carries whatever loadPlaylist set for the null result: STALE,
            // NOT_FOUND or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE writes the shared current playlist. A null playlist or filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      }
      else {
        // CANCEL is handled in onStartCommand
      }
    }
  }
  

  /**
   * Wraps the playlist in a new PlaylistFile held in the loader field, so cancel and onDestroy can
   * reach it. Success broadcasts and returns early. A null playlist, a null or empty filename, or
   * an IOException falls through to the error path at the end.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
        
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    

    // Reached when the inputs were rejected or the save threw an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Returns a playlist only when the file loads without cancel or failure and its saved timestamp
   * is within the age limit. For example, with a limit of 86400000 and a copy saved 90000000 ms
   * ago, the age exceeds the limit, the status becomes STALE and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null)
    {
      try {
        // The time is taken before the load, so time spent reading the file does not count toward
        // the copy's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // A negative age means the saved timestamp is later than now, and a positive limit
          // treats that copy as stale too.
          long ageMillis = now - loader.timestamp;
          // A non-positive max age accepts any saved copy
          if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            loadedPlaylist = loader.getPlaylist(this);
            // FRESH is recorded only when the loader actually produces a playlist.
            setStatus(loadedPlaylist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }
  
  /**
   * Updates the field and the preferences together. commit writes synchronously, so readStatus
   * elsewhere sees the new value once this method returns.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    SharedPreferences prefs = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", s.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from the current status field, so callers set the status first. The
   * filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();
    intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
    if (playlistID != null)
      intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    sendBroadcast(intent);
  }
}
