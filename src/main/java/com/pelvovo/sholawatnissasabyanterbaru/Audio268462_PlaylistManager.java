/*
 * Runs load, expand, save and cancel requests for the app's playlist on a background worker
 * thread, one intent at a time. The result is kept in a static field shared with the rest of the
 * app. Each step stores its progress as a PlaylistStatus in private SharedPreferences, where other
 * components can poll it through readStatus and the is... helpers. Each outcome is announced by a
 * broadcast carrying the filename, status or playlist id. LOAD reads a saved file and rejects it
 * when it is too old. EXPAND builds a new playlist from the current one plus four string-array
 * resources and can go on to save it. CANCEL is acted on in onStartCommand on the main thread, so
 * it can flag and stop work that onHandleIntent is still running.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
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
public class Audio268462_PlaylistManager extends IntentService {

    /**
     * Static, so it is kept across service instances in the same process. A successful LOAD or
     * EXPAND replaces it, EXPAND reads it as its source, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * File object of the most recent load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set only by EXPAND. It is held here so CANCEL or onDestroy can stop an expansion in
     * progress; it also stays set for later intents handled by the same instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset in this class, so any later LOAD or EXPAND handled by the same
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
     * broadcast send its name, and onDestroy checks it before cancelling the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio268462_PlaylistManager() {
        super("Audio268462_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the file loads without failure or cancellation and is
     * young enough. Every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before reading begins, so CANCEL or onDestroy can mark this load
        // cancelled while it runs.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A load that was cancelled but did not fail falls through both branches. Status
                // then stays LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;

                    // Example: maxAgeMillis 3600000 and a file timestamped two hours ago gives age
                    // 7200000, so the result is STALE. A negative age, meaning a timestamp in the
                    // future, is also stale. A maxAgeMillis of zero or less skips the age check
                    // entirely.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        // A file that loads but yields no playlist counts as a loading error.
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status the service last committed, so other components can follow progress without
     * binding to the service. Returns UNKNOWN when nothing has been stored yet. The stored value
     * is an enum name written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as busy here and in isSavingOrExpanding, because EXPAND replaces the
     * current playlist and may then save it.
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
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, without touching storage and ends in
     * ERROR_SAVING. Otherwise it writes the file, sets SAVED and broadcasts PLAYLIST_SAVED with
     * the filename. An IOException also ends in ERROR_SAVING, with an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = true;

        if (playlist == null || filename == null || "".equals(filename)) {
            ok = false;
        }

        if (ok) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field during the save; onDestroy leaves the loader alone while
            // status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // Set before the broadcast, so receivers that call readStatus already see
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            } else {
                return;
            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then uses commit, which writes before returning. A broadcast sent right
     * after this call therefore finds the new value in the same preferences file that readStatus
     * reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the generic ERROR broadcast with the current status name. The filename and playlist id
     * are added only when non-null, so receivers tell failures apart by the status extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * On teardown, an unfinished load or save is stopped through its state flag unless status is
     * SAVING, and a pending or running expansion is cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, and branches on the
     * action string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is published before the filename is checked, so an empty filename still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the caller gives no maximum age.
                final long maxAgeMillis = intent.getLongExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The result is discarded as cancelled if CANCEL has arrived, if the loader
                    // was marked cancelled, or if an expander left from an earlier EXPAND was
                    // cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only by a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reaching here means status is STALE, NOT_FOUND or ERROR_LOADING; the
                            // STATUS extra tells receivers which one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already in memory. Without one it ends in
                // ERROR_EXPANDING with neither filename nor id.
                Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    int filesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test when the flag is set, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;

                    // Allow last-minute cancellation
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the original's id and title, and its category,
                            // description, author and image are copied across, before it expands
                            // against the four resource arrays.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                            if (expander != null) {
                                String[] availableContent = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.category = originalPlaylist.category;
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.image = originalPlaylist.image;

                                playlist = expander.expand(availableContent, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs after EXPANDED is broadcast, moving status on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME");
                // Writes whatever playlist is current; when none is, the request ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()

            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while onHandleIntent is still busy. The CANCEL intent is still passed on to the queue, where
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
