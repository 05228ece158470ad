/*
 * Keeps an in-memory map of audio downloads keyed by source URI, and hands work to separate
 * services that download files, save the map to a named file and load it back. Callers either bind
 * to it or start it with actions that onStartCommand passes to download, deleteCache, saveCache or
 * loadCache. Worker results come back as broadcasts to three inner receivers registered in
 * onCreate, which update the map and re-announce them as AudioCache broadcasts. Switching files
 * through requestCache saves the current map first and loads the new file once the saver reports
 * back. Each status change in the map is broadcast and passed to an optional outside listener.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheRequest {

    /**
     * Name of the file the current map was loaded from. It is set only when a load finishes. While
     * it is empty, requestCache loads the requested file directly, and onDestroy has nothing to
     * save.
     */
    private String cacheFileName = "";
    /**
     * File to load once the running save reports back. It is cleared when that load starts, or
     * when the requested file is already the current one.
     */
    private String pendingFileName = "";

    /**
     * The map that every AudioCacheRequest method delegates to. A finished load replaces it and
     * onDestroy sets it to null, which is why each delegate checks for null.
     */
    private AudioCacheRequest cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * savingFileName names the save in flight. Saver broadcasts for any other name are ignored,
     * and a second save of the same name is not started until this is reset.
     */
    private boolean isSaving;
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * loadingFileName names the load in flight. Loader broadcasts for other names are ignored, and
     * a repeat load of the same name is skipped.
     */
    private boolean isLoading;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Outside listener that receives each status change after it has been broadcast; it may be
     * null.
     */
    private Listener listener;

    /**
     * From Android 13 (TIRAMISU), receivers registered at runtime must say whether they are
     * exported. RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app and the
     * system.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map as a parcelable extra to the AudioCacheSaver service, together with the
     * target file name. Null or empty names, a null map, and a name already being saved are
     * skipped. For example, calling saveCache("a.dat") twice before SAVED arrives starts only one
     * save; once the receiver clears savingFileName, the next call starts a new one. The cast
     * requires the map to be an AudioCacheMap.
     */
    private void saveCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cache != null) {
                if (!cacheFileName.equals(savingFileName)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    saverIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    saverIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME", cacheFileName);
                    isSaving = true;
                    savingFileName = cacheFileName;
                    startService(saverIntent);
                }
            }
        }
    }

    /**
     * The getters below return neutral defaults once onDestroy has dropped the map: an empty item,
     * "", false, or NONE.
     */
    @Override
    public final CacheItem getItem(String fromURI) {
        return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The setters below do nothing once the map has been dropped.
     */
    @Override
    public final void setProgress(String fromURI, int progress) {
        if (cache != null) {
            cache.setProgress(fromURI, progress);
        }
    }

    @Override
    public final void setItemStatus(String fromURI, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(fromURI, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromURI, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromURI, status);
        }
    }

    @Override
    public final void setPath(String fromURI, String path) {
        if (cache != null) {
            cache.setPath(fromURI, path);
        }
    }

    @Override
    public final void setComplete(String fromURI, boolean isComplete) {
        if (cache != null) {
            cache.setComplete(fromURI, isComplete);
        }
    }

    /**
     * Returns false for a null or empty URI, for a dropped map, or when storage is unavailable,
     * and true in every other case. A download is queued when it is forced, when the URI is not
     * cached, or when a cached entry's file is missing. Otherwise the entry is marked READY and
     * ALREADY_IN_CACHE is broadcast with its path and the autoPlay flag.
     */
    public final boolean download(String fromURI, boolean force, boolean autoPlay) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            // Because of short-circuiting, the file-exists test runs only for cached entries that
            // are not forced. For example, force=false with a cached entry whose file was removed
            // still re-downloads.
            if ((force || !cache.isCached(fromURI)) || !(new File(cache.getPath(fromURI)).exists())) {
                if (CacheSettings.isStorageAvailable()) {
                    // Initialize the file downloader to download the remote file.
                    cache.setStatus(fromURI, CacheItem.CacheState.QUEUED);
                    // The directory is created before the path is generated, so the downloader has
                    // a folder to write into; the result of mkdirs is ignored.
                    new File(cache.getDirectory()).mkdirs();
                    // A fresh path is stored in the map before it is copied into the intent, so
                    // the TO_PATH extra and the entry's path agree.
                    cache.setPath(fromURI, cache.generateFileName(fromURI));
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", fromURI);
                    downloaderIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH", cache.getPath(fromURI));
                    downloaderIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ACCEPT_HEADER", "audio/*");
                    // The autoPlay flag travels to the downloader; the receiver reads it back from
                    // the downloader's DOWNLOADED broadcast and passes it on.
                    downloaderIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", autoPlay);
                    downloaderIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.OVERWRITE", false);
                    ArrayList<String> badMimeTypes = new ArrayList<String>();
                    badMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    startService(downloaderIntent);
                } else {
                    return false;
                }
            } else {
                cache.setStatus(fromURI, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", fromURI);
                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH", cache.getPath(fromURI));
                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * Generic error broadcast with an empty FILE extra, used when no message is available.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends the status as its enum name, so receivers compare strings such as "DOWNLOADING".
     */
    final void broadcastStatus(String fromURI, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.STATUS", status.name());
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILE", fromURI);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String fromURI) {
        return cache != null ? cache.contains(fromURI) : false;
    }

    @Override
    public final boolean isCached(String fromURI) {
        return cache != null ? cache.isCached(fromURI) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromURI) {
        return cache != null ? cache.getStatus(fromURI) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(String fromURI) {
        return cache != null ? cache.getPath(fromURI) : "";
    }

    @Override
    public final String getFileName(String fromURI) {
        return cache != null ? cache.getFileName(fromURI) : "";
    }

    @Override
    public final String generateFileName(String fromURIWithExtension) {
        return cache != null ? cache.generateFileName(fromURIWithExtension) : "";
    }

    /**
     * Starts the AudioCacheLoader service for the named file; the map itself is replaced only when
     * LOADED arrives. A name that is already loading is skipped. If this name was pending, it is
     * cleared so the saver receiver does not load it a second time.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cache != null) {
                if (!cacheFileName.equals(loadingFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME", cacheFileName);
                    isLoading = true;
                    loadingFileName = cacheFileName;
                    startService(loaderIntent);
                    if (cacheFileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles three cases. With nothing loaded, the file is loaded at once. With a different file
     * loaded, that file is saved and the new one becomes pending. With the same file loaded, any
     * pending switch is dropped. For example, if "a.dat" is current, requestCache("b.dat") sets
     * pending to "b.dat" and saves "a.dat"; when SAVED arrives, "b.dat" is loaded. The argument
     * must not be null.
     */
    public final void requestCache(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (this.cacheFileName != null && this.cacheFileName.length() != 0) {
                if (!cacheFileName.equals(this.cacheFileName)) {
                    // Save the current cache first; the requested one is loaded once saving ends.
                    pendingFileName = cacheFileName;
                    saveCache(this.cacheFileName);
                } else {
                    pendingFileName = "";
                }
            } else {
                loadCache(cacheFileName);
            }
        }
    }

    /**
     * Only an entry in DOWNLOADING sends CANCEL to FileDownloader; QUEUED and all other states are
     * left alone. The entry becomes CANCELLED only when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            final CacheItem.CacheState status = cache.getStatus(fromURI);
            if (status != CacheItem.CacheState.QUEUED) {
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    final Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", fromURI);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true for a cached entry while storage is available, even when the path is empty or
     * the delete is still running; otherwise it returns false. If the file is already gone, the
     * entry is reset to not complete and READY at once, with no broadcast. If the file exists,
     * FilesScanner deletes it and reports the outcome through onComplete.
     */
    public final boolean deleteCache(final String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0 && CacheSettings.isStorageAvailable()
                && cache.isCached(fromURI)) {
            final String path = cache.getPath(fromURI);
            if (path != null && path.length() > 0) {
                File targetFile = new File(path);
                if (!targetFile.exists()) {
                    cache.setComplete(fromURI, false);
                    cache.setStatus(fromURI, CacheItem.CacheState.READY);
                } else {
                    // On success the entry is reset and DELETED is broadcast with the URI and
                    // path. On failure an ERROR broadcast carries a message built from the string
                    // resource and the path.
                    FilesScanner cacheFilesDeleter = new FilesScanner(new FilesScanner.Callback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                // onDestroy drops the cache while a delete may still be running.
                                if (cache != null) {
                                    cache.setComplete(fromURI, false);
                                    cache.setStatus(fromURI, CacheItem.CacheState.READY);
                                }
                                final Intent deletedIntent = new Intent();
                                deletedIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.DELETED");
                                deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                deletedIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", fromURI);
                                deletedIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH", path);
                                sendBroadcast(deletedIntent);
                            } else {
                                final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                final Intent errorIntent = new Intent();
                                errorIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.ERROR");
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ERROR_MESSAGE", errorMessage);
                                errorIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILE", fromURI);
                                sendBroadcast(errorIntent);
                            }
                        }
                    });
                    cacheFilesDeleter.execute(path);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by the saver and loader receivers; carries the file name whose save or load was
     * cancelled.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Each bind returns a ServiceBinder wrapping this service, so bound clients call its methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The field initializer already supplies a map, so a new one is made here only if the field is
     * null or holds AudioCacheMap.EMPTY.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the map is broadcast as STATUS_CHANGE and then passed to the
        // outside listener, if one is set.
        cache.setListener(new Listener() {
            @Override
            public final void onStatusChanged(String fromURI, CacheItem.CacheState status) {
                broadcastStatus(fromURI, status);
                if (listener != null) {
                    listener.onStatusChanged(fromURI, status);
                }
            }
        });
        // Each receiver is registered only while its field is null, so repeated onCreate calls do
        // not register twice; onDestroy nulls the fields after unregistering.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Save and load tracking start empty when their receiver is registered, so a stale
                // name cannot block the first save or load.
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so later worker broadcasts no longer reach this
     * instance. Because savingFileName has just been reset, the final save of cacheFileName starts
     * even if a save of that name was running. The map goes to the saver in the intent before the
     * field is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        saveCache(cacheFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * START and SET_ITEM only start the service. START_NOT_STICKY means the system does not
     * recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.START")) {

        } else if (action.equals("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.SAVE_CACHE")) {
            String extraCacheFileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
            if (extraCacheFileName == null || extraCacheFileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name, for
                // both saving and loading.
                extraCacheFileName = "com.pelvovo.sholawatnissasabyanterbaru_cache.dat";
            }
            saveCache(extraCacheFileName);
        } else if (action.equals("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.LOAD_CACHE")) {
            String extraCacheFileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
            if (extraCacheFileName == null || extraCacheFileName.length() == 0) {
                extraCacheFileName = "com.pelvovo.sholawatnissasabyanterbaru_cache.dat";
            }
            loadCache(extraCacheFileName);
        } else if (action.equals("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI");
            // The OVERWRITE extra is passed to download as its force flag.
            boolean force = intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
            download(fromURI, force, autoPlay);
        } else if (action.equals("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI");
            deleteCache(fromURI);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again, instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Maps downloader broadcasts to status changes in the map and to matching AudioCache
     * broadcasts. A URI that is missing from the current map, such as one left over after a load
     * replaced the map, is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        // DOWNLOADING moves the entry to DOWNLOADING and re-announces the target
                        // path to AudioCache listeners.
                        final String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH");
                        cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", fromURI);
                        downloadingIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH", filename);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        final String filename = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH");
                        // The entry is marked complete before its status changes to DOWNLOADED, so
                        // any reader of the status already finds it complete.
                        cache.setComplete(fromURI, true);
                        cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
                        final Intent cacheIntent = new Intent();
                        cacheIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.DOWNLOADED");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", fromURI);
                        cacheIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TO_PATH", filename);
                        cacheIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(cacheIntent);
                    }
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        // A cancelled download only changes the status. The partly written path
                        // stays stored on the entry.
                        cache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (cache.contains(fromURI)) {
                        cache.setStatus(fromURI, CacheItem.CacheState.ERROR);
                        // The downloader's message is forwarded in the FILE extra, not
                        // ERROR_MESSAGE. Without a message the generic broadcastError is sent.
                        String errorMessage = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILE", errorMessage);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome for the current savingFileName clears the save state and then starts any
     * pending load. A cancelled or failed save therefore still lets a requested switch go ahead.
     * Broadcasts for other file names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String extraFileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
                if (extraFileName != null && extraFileName.equals(savingFileName)) {
                    final Intent saverIntent = new Intent();
                    saverIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.SAVED");
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME", extraFileName);
                    sendBroadcast(saverIntent);
                    isSaving = false;
                    savingFileName = "";
                    // loadCache already clears a matching pending name. The reset afterwards also
                    // covers the case where loadCache skipped because that file was already
                    // loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String extraFileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
                if (extraFileName != null && extraFileName.equals(savingFileName)) {
                    broadcastCancelled(extraFileName);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String extraFileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
                if (extraFileName != null && extraFileName.equals(savingFileName)) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED replaces the map with the parcelable in the broadcast and records its file name as
     * current. CANCELLED and ERROR keep the existing map and name and only clear the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String extraFileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
                if (extraFileName != null && extraFileName.equals(loadingFileName)) {
                    cacheFileName = extraFileName;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUDIO_CACHE");
                    if (extraFileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The loaded map arrives without the listener set in onCreate, so it is
                    // attached again here; without it, status changes would neither be broadcast
                    // nor reach the outside listener.
                    cache.setListener(new Listener() {
                        @Override
                        public final void onStatusChanged(String fromURI, CacheItem.CacheState status) {
                            broadcastStatus(fromURI, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromURI, status);
                            }
                        }
                    });
                    final Intent loaderIntent = new Intent();
                    loaderIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.LOADED");
                    loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loaderIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME", extraFileName);
                    sendBroadcast(loaderIntent);
                    // Load state is cleared only after LOADED is announced. Until then a repeat
                    // loadCache of the same name is still skipped.
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String extraFileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
                if (extraFileName != null && extraFileName.equals(loadingFileName)) {
                    broadcastCancelled(extraFileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String extraFileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
                if (extraFileName != null && extraFileName.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
