/*
 * Loads, expands and saves playlists on the service's worker thread. Work is driven by intents
 * carrying the action_ strings, and results are reported through broadcasts carrying the
 * broadcast_ strings. Every status change goes both to the volatile status field and to shared
 * preferences under "STATUS", so other components can read it through the static getStatus helpers
 * without a running instance. A loaded or expanded playlist is kept in the static currentPlaylist:
 * EXPAND uses it as its template and SAVE writes it out, so one of them finds nothing unless a
 * LOAD or setCurrentPlaylist has run first. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the loader and expander that onHandleIntent checks afterwards.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio268460_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    public static final String action_LOAD = "com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager.action.LOAD";
    public static final String action_EXPAND = "com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager.action.EXPAND";
    public static final String action_SAVE = "com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager.action.SAVE";
    public static final String action_CANCEL = "com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager.action.CANCEL";

    /**
     * Actions of the broadcasts this service sends, each with CATEGORY_DEFAULT added.
     */
    public static final String broadcast_PLAYLIST_LOADED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String broadcast_PLAYLIST_NOT_LOADED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcast_PLAYLIST_EXPANDED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String broadcast_PLAYLIST_SAVED = "com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String broadcast_ERROR = "com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on incoming intents and on outgoing broadcasts; unlike the action
     * strings they have no Audio268460 segment.
     */
    public static final String extra_FILENAME = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME";
    public static final String extra_MAX_AGE_MILLISECS = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String extra_STATUS = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS";
    public static final String extra_FILES_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String extra_TITLES_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extra_DESCRIPTIONS_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extra_TRACK_TYPES_RES_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extra_SAVE_AFTER_EXPANDING = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String extra_PLAYLIST_ID = "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The loader and expander are volatile because onStartCommand and onDestroy touch them on the
     * main thread while onHandleIntent uses them on the worker thread. Each LOAD and each save
     * replaces the loader.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is shared with any caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read their extra_STATUS
     * value from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    public Audio268460_PlaylistManager() {
        super("Audio268460_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when nothing has been stored yet.
     * valueOf only ever sees names written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
        // instead of waiting behind the job currently in onHandleIntent. The CANCEL intent is
        // still queued by super and does nothing when it reaches onHandleIntent.
        if ((intent != null) && action_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extra_FILENAME);
                // Defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                final long max_age_millisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails straight away with ERROR_LOADING. A null name
                // adds no filename extra to the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, max_age_millisecs);

                    // Cancellation is checked first, so it wins over any result loadPlaylist
                    // returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(broadcast_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast goes out, so receivers can fetch the
                            // playlist through getCurrentPlaylist. The status stays FRESH, as set
                            // in loadPlaylist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(extra_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra explains the miss and is NOT_FOUND, STALE or
                        // ERROR_LOADING, as left by loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(broadcast_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(extra_STATUS, status.name());
                        broadcast.putExtra(extra_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The template is read once, so a concurrent setCurrentPlaylist does not change it
                // partway through the expansion.
                Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {
                    final String playlistId = playlistTemplate.id;
                    // Each id defaults to 0. Callers must supply all four ids, because
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    final int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(extra_FILENAME);
                    // A null filename passes the empty-string test, but savePlaylist later rejects
                    // it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        return;
                    } else if (playlistTemplate != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander takes the template's id and title. Image, author,
                            // description and category are copied over below, so the expanded
                            // playlist keeps the template's metadata.
                            playlistExpander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);

                            if (playlistExpander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.image = playlistTemplate.image;
                                playlistExpander.author = playlistTemplate.author;
                                playlistExpander.description = playlistTemplate.description;
                                playlistExpander.category = playlistTemplate.category;

                                // The four resource arrays are handed to expand, and build
                                // produces the resulting playlist.
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(broadcast_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the template as the shared current
                            // playlist.
                            currentPlaylist = playlist;

                            // only the playlist id is broadcast; the playlist itself is kept in
                            // currentPlaylist
                            broadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs only after the EXPANDED broadcast, so status then moves on
                        // to SAVING and ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_SAVE.equals(action)) {
                // SAVING is set before the inputs are checked, so even a null playlist or filename
                // moves through SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(extra_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (action_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough, with status set to FRESH.
     * Otherwise it returns null and the status is NOT_FOUND, STALE or ERROR_LOADING. On a cancel
     * the status is left as LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ms_elapsed_since_saved = nowMillisecs - playlistLoader.timestamp;

                    // A max age of 0 or less turns the check off. Otherwise the age must lie
                    // between 0 and the limit. With a 24 h limit, a file saved 1 h ago is FRESH
                    // and one saved 25 h ago is STALE. A timestamp in the future gives a negative
                    // age and is also STALE.
                    if (max_age_millisecs <= 0 || (ms_elapsed_since_saved >= 0 && ms_elapsed_since_saved <= max_age_millisecs)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(result != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Every path that does not return early falls through to ERROR_SAVING and an error
        // broadcast: a null playlist, a null or empty filename, or an IOException.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the writer in playlistLoader exposes it to onStartCommand, and onDestroy
            // deliberately leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(broadcast_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(extra_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the persisted status is in place before any broadcast that
     * follows. Receivers calling getStatus therefore see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268460.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the current status so receivers can tell the cause, for example CANCELLED_LOADING from
     * ERROR_LOADING. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcast_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(extra_FILENAME, filename);

        if (playlistId != null)
            broadcast.putExtra(extra_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }
}
