package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the IntentService's worker thread and
 * reports the results through broadcasts.
 */
public class Audio268463_PlaylistManager extends IntentService {
    /** The action to load a playlist */
    private static final String ACTION_LOAD = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.action.LOAD";
    /** The action to save a playlist */
    private static final String ACTION_SAVE = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.action.SAVE";
    /** The action to expand a playlist */
    private static final String ACTION_EXPAND = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.action.EXPAND";
    /** The action to cancel the loading/saving/expanding of a playlist */
    private static final String ACTION_CANCEL = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.action.CANCEL";

    /** Broadcast action for when a playlist has been loaded */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast action for when a playlist has not been loaded */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast action for when a playlist has been saved */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast action for when a playlist has been expanded */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast action for if an error occurs while loading, saving or
     * expanding a playlist */
    public static final String BROADCAST_ERROR = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.ERROR";

    /** We accept an extra for the name of file to load or save, depending on
     * action */
    public static final String EXTRA_FILENAME = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME";
    /** We accept an extra the maximum age of the playlist file to load */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Status extra sent with broadcasts to indicate the status */
    public static final String EXTRA_STATUS = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS";
    /** Playlist extra sent with broadcasts to indicate the playlist that
     * was processed */
    public static final String EXTRA_PLAYLIST_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID";
    /** Boolean extra indicating if a playlist loaded into the PlaylistManager
     *  should be saved once it's been expanded */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Indicate the resource IDs for the files in the playlist to expand */
    public static final String EXTRA_FILES_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID";
    /** Indicate the resource IDs for the titles in the playlist to expand */
    public static final String EXTRA_TITLES_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID";
    /** Indicate the resource IDs for the descriptions in the playlist to expand */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Indicate the resource IDs for the track types in the playlist to expand */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The SharedPrefs name to use to store the current status */
    private static final String SHARED_PREFS_NAME = "com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager";
    /** Key for the status in the shared preferences */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist(); it is replaced only after a successful load or expand, or through
     * setCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null;

    /** Helper that expands the current playlist */
    private volatile Playlist.PlaylistExpander expander;
    /** Helper that loads and saves playlist files */
    private volatile Playlist.PlaylistFile storage;
    /** The current status of the PlaylistManager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set to true if this playlist's loading/expanding/saving has been
     * cancelled */
    private volatile boolean cancelled;


    /**
     * The name is the label IntentService gives its single worker thread, so intents are handled
     * one at a time and in order.
     */
    public Audio268463_PlaylistManager() {
        super("Audio268463_PlaylistManager");
    }

    /**
     * @return            The Playlist instance for the playlist currently
     *                    loaded into the PlaylistManager
     */
    static Playlist getCurrentPlaylist() {
        return Audio268463_PlaylistManager.currentPlaylist;
    }

    /**
     * Set the current playlist
     * @param  playlist The playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio268463_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * @param  context The Context used to get the SharedPreferences
     * @return         The current state of the PlaylistManager
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // With no stored status, or no preferences, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is read from preferences rather than from the instance field, so any component
        // can query it while the service is not running.
        SharedPreferences sp = context.getSharedPreferences(Audio268463_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(Audio268463_PlaylistManager.STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name, so only setStatus should write this key.
            status = PlaylistStatus.valueOf(sp.getString(Audio268463_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param  context The Context used to get the SharedPreferences
     * @return         True if the playlist is expanding otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio268463_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param  context The Context used to get the SharedPreferences
     * @return         True if the playlist is loading or expanding otherwise
     *                 false
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio268463_PlaylistManager.getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving(), because an expand can
        // end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param  context The Context used to get the SharedPreferences
     * @return         True if the playlist is saving or expanding otherwise
     *                 false
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio268463_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on a cancelled, failed, stale, missing or unreadable file, and the status says
     * which. Sets FRESH only when a playlist is built.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist result = null;

        this.storage = new Playlist.PlaylistFile();

        if (this.storage != null) {
            try {
                // The time is taken before the load, so a slow read does not make the file look
                // older than it is.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
                    long age = now - this.storage.timestamp;
                    // If specified, only load the playlist if it's not too
                    // old
                    if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
                        result = this.storage.getPlaylist(this);
                        this.setStatus(result != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.storage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            this.storage = new Playlist.PlaylistFile(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(Audio268463_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio268463_PlaylistManager.EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcast);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The volatile field serves this instance. The preferences copy serves the static getters.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences(Audio268463_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(Audio268463_PlaylistManager.STATUS_KEY, status.name());
                // commit() writes synchronously, so the status is on disk before the next
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audio268463_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio268463_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(Audio268463_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio268463_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Terminate any load/expand threads which might be running
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isLoading() || this.storage.isSaving())) {
            this.storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // If they want to cancel this playlist's processing
            if (Audio268463_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // The flag is read by onHandleIntent on the worker thread, which is why it is
                // volatile.
                this.cancelled = true;
                // If we're loading the playlist, indicate to abort loading it
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                // If we're expanding the playlist, indicate to abort expanding it
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The cancel intent is still passed on and queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio268463_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Indicate we're loading
                this.setStatus(PlaylistStatus.LOADING);
                // Extract the filename to load
                String filename = intent.getStringExtra(Audio268463_PlaylistManager.EXTRA_FILENAME);
                // Extract the maximum age of the file to load, one day by default
                long maxAgeMS = intent.getLongExtra(Audio268463_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // If we have a filename extra
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMS);
                    // If it's been cancelled or the loading has been cancelled
                    if (this.cancelled ||
                        (this.storage != null && this.storage.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    // If we loaded the playlist
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio268463_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers can
                            // read it through getCurrentPlaylist().
                            currentPlaylist = playlist;
                            broadcast.putExtra(Audio268463_PlaylistManager.EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcast);
                        }
                    // ... otherwise it failed to load
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio268463_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS tells receivers why the load failed, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(Audio268463_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(Audio268463_PlaylistManager.EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcast);
                    }
                // ... the filename isn't valid
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audio268463_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Indicate we're expanding
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static field is read once, so the whole expand uses one snapshot even if
                // another caller replaces it.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = null;
                    int filesResId = 0,
                        titlesResId = 0,
                        descriptionsResId = 0,
                        trackTypesResId = 0;

                    playlistId = source.id;
                    // A resource ID of 0 is never a valid resource. Passing 0 to getStringArray
                    // below throws Resources.NotFoundException.
                    filesResId = intent.getIntExtra(Audio268463_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Audio268463_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(Audio268463_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Audio268463_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    // If we want to save the playlist after expanding it
                    String filename = intent.getStringExtra(Audio268463_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(Audio268463_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // If it's been cancelled
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    // If we have a valid playlist to expand
                    } else if (source != null) {
                        Resources r = this.getResources();
                        // If we have the resources
                        if (r != null) {
                            // The expander is published in a field so onStartCommand and onDestroy
                            // can cancel it from other threads.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                this.expander.description = source.description;
                                this.expander.category = source.category;
                                this.expander.author = source.author;
                                this.expander.image = source.image;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If it's been cancelled
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    // If we expanded the playlist
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio268463_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast and before any
                            // save, so the save writes the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra(Audio268463_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    // ... otherwise it failed to expand
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                // ... it wasn't a valid playlist for expanding
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audio268463_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Status is set here and set again inside savePlaylist. An invalid filename or a
                // null current playlist still ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                // Extract the filename to save
                String filename = intent.getStringExtra(Audio268463_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            } else if (Audio268463_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
}
