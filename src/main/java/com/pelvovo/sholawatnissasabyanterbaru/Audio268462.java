/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives a bound AudioService through direct calls and action intents. The playlist
 * is either built straight from four resource arrays or requested from
 * Audio268462_PlaylistManager, whose broadcasts swap in a new playlist, hand it to the service and
 * redraw the list. Player state comes back as broadcasts that AudioServiceReceiver turns into
 * button, seek bar, title and blinking-time updates, but only while the service plays this
 * screen's playlist. Call order matters: onStart binds the service and registers the receivers,
 * and onStop saves, unbinds and unregisters them; shuffle and repeat modes live in a shared
 * preferences file that every mode reader and writer uses. Long-pressing a row offers setting the
 * track as ringtone, notification or alarm sound after permission prompts, sharing, a track info
 * dialog filled by background fetch tasks, and cache download actions.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and the list adapter calls back
 * into it for row clicks (onItemClick) and for building each row's context menu
 * (onCreateItemContextMenu).
 */
public class Audio268462 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate looks it up through AppInfo; the share actions use it to fall back
     * to the app name when there is no track text.
     */
    int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Can be replaced by the service's own instance when the two match (onServiceConnected) or by
     * the manager's result (PlaylistManagerReceiver), so code must read this field each time
     * rather than keep an older reference.
     */
    private Playlist playlist;

    /**
     * These three values do double duty: they are the context menu group ids for the set-sound
     * entries and also the request codes passed to requestPermissions, so
     * onRequestPermissionsResult can switch on the same constants.
     */
    private final static int REQUEST_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult checks for it before resuming the pending set-sound request.
     */
    private final static int GRANT_PERMISSION_REQUEST = 50;
    /**
     * Hold the chosen menu group and row index while a permission prompt is open, because the
     * result arrives in a separate callback; -1 in either means nothing is pending, and every
     * outcome path resets both.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;
    /**
     * Dialog ids for the deprecated showDialog / onCreateDialog / onPrepareDialog trio:
     * GETTING_TRACK_INFO is the progress dialog that starts a fetch, TRACK_INFO shows the result.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * playlistExpandable means the resource arrays describe a playlist the manager must expand; it
     * gates saving in onStop and reloading in onRestart. needRefreshAction decides whether
     * onCreateOptionsMenu keeps the refresh item. Both survive recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * One toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Last text sent to the title view; compared with the no_track string to decide whether a stop
     * should blank the title, and saved in the instance state so onCreate can restore it.
     */
    private String statusText;
    /**
     * Static, so all instances share one checker for whether the parent screen is reachable.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio268462_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Tint colors for the control icons and time texts; applyToolbarTheme overwrites both, and the
     * shuffle and repeat indicators use primaryColor for an active mode and accentColor for an
     * inactive one.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * serviceBound is set only by the connection callbacks, while serviceStarted marks that a bind
     * was already requested, so onStart does not bind a second time before the connection arrives;
     * onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * When set, the first track starts as soon as both the list and the service are ready, in
     * refreshList or onServiceConnected, and the flag is then cleared; onCreate resets it to
     * false.
     */
    private boolean pendingRefresh;
    private static boolean firstRunFlag = true;
    /**
     * Switches for the context menu entries and for showing share as an always-visible action; all
     * are true here, and onCreateItemContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnMenu = true;
    /**
     * Flipped on each blink tick; the next tick shows the time view when it is true and hides it
     * when it is false.
     */
    private boolean blinkOn = false;
    /**
     * Set when the framework asks for a non-configuration instance, which happens only on a
     * configuration change, and cleared in onPause.
     */
    private boolean retainingInstance = false;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * True while the TRACK_INFO dialog is up; the dialog's OK and cancel handlers clear it, and
     * onCreate uses it to pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private int toolbarColor;

    /**
     * Created during construction on the main thread, so runnables posted to it from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate; -1 means the display could not be obtained.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * cacheRef is cleared when the cache service disconnects; cacheTask is cancelled and dropped
     * in onStop.
     */
    private AudioCacheRequest cacheRef;
    private PlaylistCacheTask cacheTask;

    // Fetching track info
    TrackInfoLoader trackInfoTask;
    /**
     * Non-null from the moment a track info fetch is requested until showTrackInfo or the cancel
     * handler clears it; onSaveInstanceState stores it so onCreate can tell a fetch was in
     * progress.
     */
    AudioItem trackInfoItem;
    /**
     * Address of the last live stream whose metadata fetch returned nothing, written by
     * FetchedContentReceiver and read by hasNewHtml so the same address is not fetched again;
     * volatile because the callback may not run on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info text, read from the dialog's scroll view when saving state
     * and applied after the dialog is prepared; showTrackInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Service connections
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection; the cache task and the download, delete and progress menu actions
     * use it and fall back to starting AudioCacheService by intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * On connect, takes the service object out of the in-process binder, syncs the controls, and
     * decides whose playlist wins: an empty service adopts this screen's playlist, a matching
     * service playlist replaces the local one so both share a current index and state, and a
     * service busy with a different playlist is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast works only because the binder is a ServiceBinder from this same process;
            // serviceRef yields the running service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are updated before the playlist check, so they first reflect whatever the
            // service is already doing; a paused service starts the time blinking.
            updateSeekBar();
            if (AudioService.PlayerState.Paused == audioService.getState()) {
                startBlinking();
            }

            // Set the playlist as the current playlist for the service if it's not already
            if (playlist != null && audioService != null) {
                // Example: the service holds a saved copy of this playlist from an earlier visit,
                // so matches() is true and this screen takes over the service's instance, keeping
                // the service's current track highlighted in the list.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Resetting retryCount and the resume request makes the service start from a
                    // clean state for the handed-over playlist.
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.matches(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) ((AudioListAdapter)adapter).setPlaylist(oldPlaylist);
                }
                // A play requested while the service was still connecting starts here at track 0
                // and is then forgotten.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators come from the stored preferences, not from the service, so they show the
            // user's last choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Asks the cache service to load this screen's cache state file as soon as it is
            // connected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio268462_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // On disconnect the cache request reference is dropped along with the bound flag.
            cacheServiceBound = false;
            cacheRef = null;
        }
    };

    /**
     * Declared for cache service broadcasts; its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates: state changes switch the play/pause
     * buttons, blinking and seek bar and redraw the rows, position changes move the seek bar, text
     * changes update the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            // If Audio268462 is not currently playing a playlist, ignore
            if (!isPlayingPlaylist()) {
                // Broadcasts about some other playlist are dropped, so these controls only ever
                // reflect this screen's playlist.
                return;
            }

            if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.STATE");

                // The extra must hold the exact name of a PlayerState constant; a missing or
                // unknown name makes valueOf throw.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
                switch (newState) {
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing already shows the pause button and resets the time to
                            // 0:00, so the user sees playback starting before audio arrives.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws all rows, because a row's look depends on the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // updateSeekBar takes from the service's duration; a missing extra counts as
                    // 0.
                    int pos = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: an empty text shows the no_track string; a real text arriving while the
                // service is stopped and the title already shows a track is replaced by an empty
                // title.
                String text = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR".equals(action)) {
                // An error broadcast replaces the title with its message; without a message the
                // title is left as it was.
                String message = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the player and the cached files.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and service
         * fields from the background thread.
         */
        Audio268462 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A cached item keeps its complete flag only when caching is enabled and its file
                // still exists; example: cache enabled and file deleted clears the flag, cache
                // disabled clears it whatever the file state.
                boolean removeUnused = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = (activity.playlist.matches(activity.audioService.getPlaylist()));
                    // When the service plays another playlist, the empty item makes isCurrentItem
                    // false for every row, so any row still marked playing or streaming is set to
                    // STOPPED.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.complete && !(removeUnused && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState s = ci.state;
                                // With auto-download on, queued items start downloading without
                                // autoplay, except live streams and items that are not
                                // downloadable.
                                if (autoDownload && s == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // mirror the player; when the service is stopped its cache state is
                            // left as it is.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection only the complete flags are checked, using the
                    // same rule as above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(removeUnused && activity.cacheFileExists(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The boolean result tells onPostExecute whether any cache entry was changed.
            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled, so a
            // cancelled task never touches the list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered for the set-ringtone service's success and error broadcasts; neither branch
     * changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is handed to the service, a failed load falls back to expanding from resources, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Refresh the service only if it is idle or playing a version of this playlist
                boolean refresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The refresh decision is taken before the playlist field is replaced, because it
                // compares the service's playlist with the old one; the stored modes are likewise
                // read first and then forced onto the new playlist so a file's own modes never
                // override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through a static holder rather than through the
                // intent.
                Playlist newPlaylist = Audio268462_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: the service gets the new playlist with its current track carried
                    // over, the list is rebuilt, the indicators are refreshed, and the playlist is
                    // written back to its file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that was idle or playing a version of this playlist receives the
                    // new instance again and starts with no retries.
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // After a reload a paused service has to start the time blinking again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Refresh the service only if it is idle or playing a version of this playlist
                boolean refresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Same as the loaded case, except no save is started here, because expandPlaylist
                // asks the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio268462_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist is hidden once the expanded playlist
                // arrives, even if the manager sent no playlist.
                hideRefreshProgress();
            } else if (!"com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status stops the spinner; the status string must name a
                // PlaylistStatus constant or valueOf throws.
                String status = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor, while SEQUENTIAL and any other
     * mode reset the shuffle icon and tint it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(btn != null) {
            switch(mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The local playlist is reshuffled first; the service's playlist is shuffled too unless it
     * already has the same order as the local one, so a shared playlist is not shuffled a second
     * time. The mode is then shown, persisted and, if a message is given, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Saved under PLAYLIST_MODE in the same preferences file getShuffleMode reads; commit
        // writes synchronously, so an immediate read sees the new value.
        SharedPreferences settings = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores it
     * under REPEAT_MODE and toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(
                "com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * The stored preference decides; when nothing was ever stored the default is SEQUENTIAL. A
     * stored string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Same scheme as getShuffleMode: the stored REPEAT_MODE wins and OFF is the default; a stored
     * string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The intent only names the file; the playlist to save travels through the manager's static
     * holder, which must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.action.SAVE",
                null, Audio268462.this, Audio268462_PlaylistManager.class);
        intent.putExtra(
                "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME",
                "Audio268462_playlist.json");
        Audio268462_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Hands the manager an empty playlist carrying the id, load mode, current modes and owner
     * class, plus the four resource arrays to fill it from; the manager saves the result and
     * broadcasts PLAYLIST_EXPANDED, whose handler hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio268462_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio268462/playlist_751157_495624_268462";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio268462_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268462_track_files);
        intent.putExtra(
                "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268462_track_titles);
        intent.putExtra(
                "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268462_track_descriptions);
        intent.putExtra(
                "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268462_track_types);
        intent.putExtra(
                "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", "Audio268462_playlist.json");
        intent.putExtra(
                "com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    /**
     * maxAge is in milliseconds and is passed to the manager as is; callers use 86400000 (24
     * hours) and onCreate uses 0 when a track info dialog or fetch is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.action.LOAD", null, this, Audio268462_PlaylistManager.class);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME",
                "Audio268462_playlist.json");
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    // Hands the new playlist to the audio service, keeping the current track when the service
    // plays a version of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist has a different order from the local one and matches the new
        // one, the new playlist's current index is pointed at the track the service is on; a
        // service playing an unrelated playlist makes this return without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                if (!oldPlaylist.hasSameOrder(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the old list's index 3 still holds the service's current item, so
                    // index 3 is used; otherwise the item is searched in the new list by item and
                    // then by address, and -1 leaves the new list's index unchanged.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !(AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) newIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist also takes the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist, then
     * scrolls to the row stored by savePlaylistPosition.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio268462));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) ((AudioListAdapter)adapter).setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int pos = settings.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // A pending play starts track 0 only when the service is stopped, or paused on a
            // different playlist, so a paused track of this playlist is not restarted.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }
    /**
     * Sets the index locally, then asks the adapter for the item so an index outside the list
     * sends nothing; with a valid item the service gets the playlist and a play intent carrying
     * the index, and is bound if not bound yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Check for index still valid
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioListAdapter)adapter).getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio268462.this, audioService.getClass());
            serviceIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar refill the title from
            // the service, since it only sets the title when this view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    /**
     * Without the menu item yet, the request is stored in progressActive and onCreateOptionsMenu
     * replays it; once the action view is expanded there is nothing left to replay.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }
    /**
     * Collapses the refresh item's action view and clears any stored spinner request.
     */
    void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * The text is kept in statusText even when the view is missing, so it is still saved and
     * restored; the view is looked up once and cached.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * The time views are looked up on first use and cached; onStop does not clear them.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Each tick flips the current time view between shown and hidden; blinkOn starts false, so the
     * first tick hides it and the second shows it again. Ticks do nothing while the view has not
     * been looked up.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if (blinkOn == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once and then reschedules itself every 1000 ms only while the service is
     * playing, so the chain ends by itself on pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * The time blinks only while paused: this ends the blinking and leaves the time view shown.
     */
    private void stopBlinking() {
        // Nothing is done when the time view was never looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    /**
     * Always looks the seek bar up again, since onStop clears it. It is enabled only while the
     * service plays this playlist; then the maximum becomes the track duration, the times are
     * filled in (-1 shows 0:00), progress polling starts if playing, and a listener is installed
     * that seeks only on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            int position;
            int duration;
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is the one
                        // playing; the time text follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service plays and it is this screen's playlist;
        // otherwise the play button shows, so exactly one of the two is visible.
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the controls, then picks how to get the playlist: a manager still busy is left to
     * finish and send its broadcast, an expandable playlist is loaded from its saved file, and
     * anything else is built synchronously from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize UI
        setToolbarTitle(R.string.Audio268462_activity_title);
        // The control bar is a stub inflated here; the stub is hidden if inflating returns
        // nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }
        // The buttons are looked up only when not yet cached and are all routed to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) repeatButton.setOnClickListener(this);

        // Initialize the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are expected not to change the list's size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Load the playlist from the saved state or the built-in file list
        if (appNameResId == -1) {
            // Looked up once; a restored instance keeps the value already set.
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean startFetchingTrackInfo = false;
        if (savedInstanceState != null) {
            // The keys read here must stay identical to the ones written in onSaveInstanceState,
            // including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track info fetch was running when the activity went away.
            startFetchingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // With the manager idle, expandability is decided from the resource arrays; expandable
        // playlists load the saved file at most 24 hours old, or with max age 0 while track info
        // is being restored.
        pendingRefresh = false;
        if (!Audio268462_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio268462_track_types, R.array.Audio268462_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || startFetchingTrackInfo ? 0L : 86400000L);
            } else {
                // Non-expandable playlists are built synchronously from the four arrays with the
                // stored modes, and the list is filled right away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio268462/playlist_751157_495624_268462";
                Playlist.PlaylistExpander configured = builder.fromResources(this, R.array.Audio268462_track_files,
                        R.array.Audio268462_track_titles, R.array.Audio268462_track_descriptions,
                        R.array.Audio268462_track_types);
                configured.loadMode = Playlist.LoadMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = this.getClass().getName();
                playlist = configured.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; a
            // recreated activity keeps the restored ones, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(
                        this, R.array.Audio268462_track_types, R.array.Audio268462_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio268462_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }

        // This automatically switches to the music stream when the volume keys are pressed
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read through the window manager's default display.
        if (display != null) displayRotation = display.getRotation();
        // -1 tells applyToolbarTheme to take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * This is where all broadcast receivers are registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start so preference changes apply.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarted) {
            // The bind is requested only once per start/stop cycle; the START action and player
            // type 0 go with the binding intent.
            serviceStarted = true;
            Intent serviceIntent = new Intent(
                    "com.pelvovo.sholawatnissasabyanterbaru.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // If there is not already one, then create and register a receiver for
        // audio service broadcasts.
        if (audioServiceReceiver == null) {
            // All five service actions are registered, but AudioServiceReceiver acts on four of
            // them.
            IntentFilter intentFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Registered in onStart and unregistered in onStop, so the ringtone and playlist manager
        // receivers only hear broadcasts while the activity is visible.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268462.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Make sure the seekBar and other controls are set properly
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        // Coming back to an expandable playlist refreshes the ads and follows the manager's last
        // stored status: after an expansion the playlist is expanded again, after a save the saved
        // file is reloaded if it is at most 24 hours old.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio268462_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is less than 24 hours old
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info state, the spinner and refresh flags and the title text under the
        // keys onCreate reads back.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open track info dialog only while it is showing;
        // otherwise the last stored value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View content = trackInfoView.findViewById(R.id.scrollview);
            if (content != null) {
                trackInfoScrollY = content.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onPause() {
        // The list position is saved on every pause so refreshList can scroll back to it.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        // Expandable playlists are saved unless the manager is already saving or expanding. The
        // cache task is cancelled, the service unbound, the receivers unregistered and the cached
        // views dropped so the next start looks them up again.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio268462_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregistering the broadcast receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled and the service reference dropped, so late
        // callbacks find no item to work with.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Stores the first fully visible row (0 when none) in the activity's own preferences, not the
     * shared modes file, together with the playlist's player state and current track.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when the service's playlist matches this screen's; most control paths use it to
     * decide between commanding the service and changing the local playlist.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // This is called by the list adapter when an item in the list is clicked.
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            String eventName = getEventName();
            String eventAction = getActivityTitleForAnalytics();
        }
    }
    /**
     * Each entry's item id is the row index, so onContextItemSelected can recover the row; the
     * group id picks the action: 6 track info, 1 to 3 the set-sound kinds, 4 share. The ringtone
     * entry only appears on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(REQUEST_RINGTONE_PERMISSION, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(REQUEST_NOTIFICATION_PERMISSION, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(REQUEST_ALARM_PERMISSION, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * Before Android M apps need no runtime grant to write system settings, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }
    /**
     * Counts as telephony when no telephony manager is available or the phone type is anything but
     * NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * True only for a non-empty address whose cache path exists as a file; false when the cache
     * service is not connected.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }
    /**
     * Opens the system write-settings screen for this package; onActivityResult resumes the saved
     * request only if the permission was then granted, and declining or cancelling the prompt
     * clears it.
     */
    private void requestWriteSettingsPermission(final int group, final int itemId) {
        // Before asking for permission, save the param values here so we can use them in the
        // onActivityResult callback
        pendingGroup = group;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.pelvovo.sholawatnissasabyanterbaru"));
                                startActivityForResult(intent, GRANT_PERMISSION_REQUEST);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                });
    }
    /**
     * False for a null address or the one that last failed, so a failed live stream is not fetched
     * again.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * Second permission step for set-sound requests: with storage write already granted the sound
     * is set at once, otherwise permission is requested, after an explanation dialog if the system
     * asks for one, using the group as the request code so onRequestPermissionsResult knows which
     * sound type to set.
     */
    private void setAsSoundWithPermission(final int group, final int itemId) {
        // Before asking for permission, save the param values here so we can use them in the
        // onRequestPermissionsResult callback
        pendingGroup = group;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio268462.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroup);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        });
            } else{
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // We already have permission.
            switch (group) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }
    private void setAsSound(int index, int type) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and telephony for ringtones; only then is SetRingtoneService started with the item, the
        // playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra(
                                "com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra(
                                "com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types handled here are allowed; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    private void showToast(String msg) {
        // Empty or null messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    // Builds the "listening to" text for an item: its title with any artist, album and year,
    // or its address when it has no title.
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; a remote
        // item then gets a space and its address appended; an item without a title uses its
        // address, or an empty text. The result is always wrapped in the listening_to string.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = text + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    text = withDetails + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items return false even after being applied, so the base class also sees them;
        // repeat items count as handled only when a playlist exists.
        boolean handled;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                String eventName = getEventName();
                String eventAction = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                // Share what is currently playing.
                String text = "";
                // Sharing prefers the service's now-playing text, skipping the no_track text, and
                // adds the address for remote items; without a service track it uses the local
                // current item, and with no text at all it shares the app name.
                if (audioService != null && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio268462.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat sub-menu entries that match the stored modes each time the
        // menu is shown.
        MenuItem modeMenuItem;
        MenuItem checkItem;
        int id;
        modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                checkItem = subMenu.findItem(id);
                if (checkItem != null) checkItem.setChecked(true);
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: id = R.id.repeat_mode_off; break;
                }
                checkItem = subMenu.findItem(id);
                if (checkItem != null) checkItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index from onCreateItemContextMenu and the group id the
        // action; id -1 or an unknown group goes to the base class.
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) switch(item.getGroupId()) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (ringtoneEnabled) {
                    // Set-sound takes two permission steps: write-settings first, then storage
                    // through setAsSoundWithPermission.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (shareEnabled) {
                    // Shares the row's listening_to text, with toasts when the playlist or the
                    // item is missing.
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    // Only records the item and shows the progress dialog; onPrepareDialog starts
                    // the actual fetch.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean tryToGetMetaData = audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    // Download-and-play and queue-for-download differ only in the autoplay flag;
                    // without a bound cache service the download is started through an intent
                    // carrying the address and that flag.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            // Start the cache service directly
                            Intent intent = new Intent(
                                    "com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        String eventName = getEventName();
                        String eventAction = getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                // Queue for download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            // Start the cache service directly
                            Intent intent = new Intent(
                                    "com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play
                playTrackAt(index);
                // Both play groups start the row the same way as a plain row click.
                String eventName = getEventName();
                String eventAction = getActivityTitleForAnalytics();

                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop are sent only when the row is the current track of the
                    // playlist the service is playing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio268462.this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio268462.this, audioService.getClass()));
                    }
                }
                break;
            }
            case 18: {
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    // On the service's current track, restart seeks to 0 and resets the cached
                    // progress; on any other row only the cached progress is reset, and that needs
                    // the bound cache service. The rows are redrawn whenever something changed.
                    boolean mustUpdateAdapter = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(index), 0);
                        }
                        mustUpdateAdapter = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(index), 0);
                            mustUpdateAdapter = true;
                        }
                    }
                    if (mustUpdateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    // Deleting a cached file goes through the bound cache service or, without one,
                    // an intent to AudioCacheService.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            // Start the cache service directly
                            Intent intent = new Intent(
                                    "com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else handled = super.onContextItemSelected(item);
        return handled;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands the local playlist to the service and starts the current index, or 0 without
        // a playlist. Previous and next command the service when it plays this playlist; otherwise
        // they only move the local index and redraw the list.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, Audio268462.this, audioService.getClass());
                    serviceIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    String eventName = getEventName();
                    String eventAction = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio268462.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio268462.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio268462.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio268462.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
                // change.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced to always show as an action with its icon, or removed when shareOnMenu
        // is false. The refresh item is kept only when needRefreshAction is set, and a spinner
        // requested before the menu existed is shown now.
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // GETTING_TRACK_INFO is a spinner whose cancel stops the running fetch and removes the
        // dialog so it is built fresh next time; TRACK_INFO inflates its view into trackInfoView,
        // which onPrepareDialog fills and onSaveInstanceState reads the scroll offset from.
        Dialog dialog;
        switch(id) {
            case GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing, so the fetch starts here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GETTING_TRACK_INFO: {
                // Live streams fetch server metadata unless their address last failed, in which
                // case the info shows at once without it. Other items read their tags from a
                // bundled asset or from the stream address, and the callback object reports the
                // result.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            FetchedContentReceiver receiver = new FetchedContentReceiver(item);
                            HtmlFetchTask htmlTask = new HtmlFetchTask(receiver);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        PlaylistInfoCallback receiver = new Audio268462PlaylistInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and item "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the item address as is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // A missing asset clears the fetch state, and the dialog is
                                // removed in a posted runnable, after this prepare call returns,
                                // with a file-not-found toast.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                            Toast.makeText(Audio268462.this, item.uri + ": " + getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(receiver);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO);
                            Toast.makeText(Audio268462.this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            }
            case TRACK_INFO: {
                // Fills the dialog from the trackInfo fields: the title falls back to a no-title
                // text, and each of the other sections, with its heading and line, shows only when
                // its text is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The restore scroll is posted so it runs after the new text has
                                // been laid out.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    // Fills the track info fields from the item and, for live streams, the server metadata.
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // With metadata, the title is the item title, two line breaks and the current song title
        // when there is one, and the server field lists status, listeners, peak, maximum and
        // bitrate on separate lines; a non-zero status counts as online. Null or empty metadata
        // leaves just the item title.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always left empty here, so those sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
        // The fetch state is cleared right away, but the dialog swap is posted to the main-thread
        // handler, since this can be called from a fetch callback.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    fillTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 takes the primary text color of the toolbar theme; any other value is used as the
        // primary color. The accent is the theme's secondary color, or the primary color when
        // there is no toolbar theme.
        if (color == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, id));
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, id), primaryColor);
        }

        // Set indicator colors
        ImageView indicator;
        ImageButton btn;
        // Play, pause, previous, next and the time texts use primaryColor; shuffle and repeat
        // start in accentColor until their update methods retint them.
        indicator = (ImageView)findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) textView.setTextColor(primaryColor);
        indicator = (ImageView)findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int suggestedTextColor) {
        // -1 means no palette color, so the control bar background is left alone; the suggested
        // text color is applied in either case.
        if (paletteColor != -1){
            toolbarColor = paletteColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(suggestedTextColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the menu group that requested the permission; the sound is set only
        // when the first result is a grant. Empty results, as on a cancelled request, set nothing,
        // and the pending request is cleared after every result, including codes passed to the
        // base class.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        pendingGroup = -1;
        pendingItemId = -1;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen returns, a pending request goes on to the storage
        // permission step only if the permission is now granted; otherwise it is dropped.
        switch (requestCode) {
            case GRANT_PERMISSION_REQUEST: {
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingItemId != -1) {
                        setAsSoundWithPermission(pendingGroup, pendingItemId);
                    }
                } else {
                    pendingGroup = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //**********************************************************************************************
    // Sub-classes
    //**********************************************************************************************

    class FetchedContentReceiver implements HtmlFetchTask.AudioCallback {
        /**
         * Passes the HTML fetch result to showTrackInfo; when no metadata came back it records the
         * address in lastBadHtml, so the next request for the same stream shows the info without
         * fetching.
         */
        AudioItem item;
        public FetchedContentReceiver(AudioItem item) {
            this.item = item;
        }
        @Override
        public void onStatus(String url, int status) {
            // onMetadata follows with null and records the address.
        }
        @Override
        public void onMetadata(StreamMetadata metadata) {
            if (metadata == null || metadata == StreamMetadata.empty()) {
                // Remember the address so it is not fetched again
                lastBadHtml = item.uri;
            }
            showTrackInfo(item, metadata);
        }
    }
}
