/*
 * Runs playlist work requested by intents: loading a playlist file and judging its age, building
 * an expanded playlist from four string-array resources, and saving a playlist to a file. Work
 * intents are handled one at a time on the IntentService worker thread. A cancel intent is seen
 * first by onStartCommand on the main thread, which sets the volatile flags and loader states that
 * the worker checks. Each step records a PlaylistStatus both in a field and in shared preferences,
 * where the static helpers read it, and ends with a broadcast named under ACTION_PACKAGE. The
 * static currentPlaylist links the actions: a load or expansion stores its result there, and
 * expand and save read it, so a load or setCurrentPlaylist must come first.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports its progress through broadcasts.
 */
public class Audio268465_PlaylistManager extends IntentService {
    /**
     * Prefix for the action names and the broadcast actions, and also the shared preferences file
     * name, so editing it changes all three together.
     */
    public static final String ACTION_PACKAGE = "com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_PACKAGE + ".action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PACKAGE + ".action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PACKAGE + ".action.SAVE";
    public static final String ACTION_CANCEL_LOADING_PLAYLIST = ACTION_PACKAGE + ".action.CANCEL";

    /**
     * The extra prefix differs from ACTION_PACKAGE, so senders must use these constants rather
     * than rebuilding the keys.
     */
    public static final String EXTRA_ = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
    /**
     * Read with getLongExtra. When absent it means one day, and a value of zero or less turns off
     * the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";
    /**
     * Each of the four resource-id extras must name a string array resource. A missing extra reads
     * as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_+ "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_+ "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_+ "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_+ "TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_+ "SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_+"STATUS";

    private static final String SHAREDPREFS_NAME = ACTION_PACKAGE;
    /**
     * Key of the single status entry in that preferences file.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Written only through setStatus on the worker thread. broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save. It is kept as a field so that onStartCommand and
     * onDestroy on the main thread can mark it CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared here. Once it is set, every later load or
     * expansion handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared across the package and is not tied to a service instance. The worker
     * writes it after a load or expansion and reads it for expand and save.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    /**
     * Reads the persisted status rather than the field, so callers need only a context. With no
     * entry it returns UNKNOWN. A stored name that is not a PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * True for LOADING or EXPANDING. Like the other helpers, it sees the last status any setStatus
     * call committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio268465_PlaylistManager() { super("Audio268465_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, so a write under way is not flagged cancelled. A
        // load in progress is marked CANCELLED so the worker can see it.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // Cancelling the expander makes onHandleIntent report CANCELLED_EXPANDING when it checks
        // the expander after expand returns.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only for a successful, uncancelled load of a fresh file. Otherwise it
     * returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before loading, so a cancel that arrives meanwhile reaches this
        // loader.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long started = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // With both flags false the file loaded. A failed load goes to ERROR_LOADING
                // below, while a cancelled one sets no status here and leaves LOADING for the
                // caller to replace.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Age of the file at the start of the load, e.g. started 100,000,000 minus
                    // timestamp 92,800,000 gives a lag of 7,200,000 ms, two hours, which is
                    // fresh under the one-day default.
                    long lag = started - playlistFile.timestamp;
                    // A maximum age of zero or less disables the age check. A negative lag, meaning a
                    // modification time later than the load start, fails the check and counts as
                    // stale.
                    if (maxAgeMillis <= 0 || (lag >= 0 && lag <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        // Even a fresh file can yield no playlist, and that counts as a load
                        // error.
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                    } else {
                        // A stale file gives null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                        // with STATUS set to STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                // Caught before IOException because FileNotFoundException is its subclass. A
                // missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an ERROR
     * broadcast. Otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field where onDestroy can see it, though onDestroy's SAVING check
            // keeps it from cancelling this save.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    // Successfully saved, notify listeners
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PACKAGE + ".broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException exc) {
                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change is stored as well as kept in the field, so the static helpers can
     * read it from any context without a reference to this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously, so another context's readStatus sees the new value
                // before any broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status field, so setStatus must run first. A null filename or id is
     * left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PACKAGE + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each call runs on the single worker thread after the previous one has finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day.
                final long staleAfterMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // Fails before any file access. An empty name is still put in the ERROR
                // broadcast's extra, while a null one is left out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist cachedPlaylist = loadPlaylist(filename, staleAfterMillisecs);
                    // Abort if cancellation was requested or a loader was cancelled
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // The status is replaced before broadcasting, so the ERROR broadcast
                        // carries CANCELLED_LOADING even if the load itself finished.
                        setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null);
                    } else {
                        // Only a fresh, non-null playlist is published. The broadcast carries just
                        // the file name, so receivers get the playlist through getCurrentPlaylist.
                        if (cachedPlaylist != null) {
                            if (cachedPlaylist != null) {
                                Intent notificationIntent = new Intent();
                                notificationIntent.setAction(ACTION_PACKAGE + ".broadcast.PLAYLIST_LOADED");
                                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Keep the loaded playlist available to clients
                                currentPlaylist = cachedPlaylist;
                                notificationIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(notificationIntent);
                            }
                        } else {
                            // The status was already set while loading
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(ACTION_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED");
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The reason comes from loadPlaylist, for example STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notificationIntent.putExtra(EXTRA_STATUS, status.name());
                            notificationIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(notificationIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on currentPlaylist. With none stored, it ends as ERROR_EXPANDING
                // with an ERROR broadcast that carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Taken before expanding so that error broadcasts can name the source
                    // playlist.
                    String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is on only with a non-empty filename and the extra set to true. A
                    // null filename still reads the extra, and savePlaylist then turns the save
                    // into ERROR_SAVING.
                    final boolean shouldSaveExpanded = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist expandedPlaylist = null;
                    // Checked once before starting. A cancel during expansion reaches the expander
                    // through onStartCommand instead.
                    if (cancelled) {
                        // Cancelled before expanding started
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlist.id); return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Set in the field before expand runs, so onStartCommand or onDestroy
                            // can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Each id must name a string array resource. A missing extra gives
                                // 0, which is not a valid resource id.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the description, author and image
                                // of the playlist it was built from.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.title = playlist.folder;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Abort if the expander was cancelled
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expander wins over any result it built, so a cancel during
                        // the build still reports CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Successfully expanded, notify listeners
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(ACTION_PACKAGE + ".broadcast.PLAYLIST_EXPANDED");
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = expandedPlaylist;
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(notificationIntent);
                        }
                        // Runs after the EXPANDED broadcast. The save then moves the status to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        if (shouldSaveExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves currentPlaylist. savePlaylist sets SAVING again, or ERROR_SAVING when
                // there is no playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued for the worker, so a
     * cancel takes effect while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                // Stop any running load or expansion
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // Asks the system to stop the service, after which onDestroy repeats these
                // cancellations for any loader or expander still active.
                stopSelf();
            }
        }
        // The cancel intent is still handed to super, so it may reach onHandleIntent, which takes
        // no action for it.
        return super.onStartCommand(intent,flags,startId);
    }
}
