/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar that drives a bound
 * AudioService by sending it action intents and by reading its position, state and now-playing
 * text. The track list is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio268463_PlaylistManager, which takes lists through its static
 * current-playlist holder and answers with broadcasts caught by PlaylistManagerReceiver. The
 * service connection and syncServicePlaylist decide whether the service adopts this list or this
 * screen adopts the service's, and AudioServiceReceiver updates the bar only while both lists
 * match. Shuffle and repeat modes live in shared preferences and are pushed to both lists and to
 * the indicators. onStart binds and registers receivers and onStop releases them, while row
 * context menus lead through write-settings and storage permission steps to SetRingtoneService, to
 * the cache service, or to track info shown in managed dialogs 2 and 3.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the transport and indicator buttons, and as the adapter's
 * row-click and context-menu listener, so each user action on the list or the control bar lands in
 * a method of this class.
 */
public class Audio268463 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether a parent screen
     * of the "material" style can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created on the thread that builds the activity, so runnables posted from loader callbacks in
     * showTrackInfo and onPrepareDialog run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Kept and reused by showToast, so a new shuffle or repeat message replaces the text of the
     * visible toast instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Set when the binding connects and cleared in onDestroy; callers null-check it because it
     * stays null until onServiceConnected has run.
     */
    private AudioService audioService;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true only inside onServiceConnected, while serviceStartRequested turns
     * true as soon as bindService is called; onStart tests both so it does not bind twice, and
     * onStop unbinds when either is set, which covers a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean retainingInstance;
    /**
     * True when the track list must be produced by the playlist manager service rather than built
     * directly from resource arrays; it decides whether onCreate loads, onRestart reloads or
     * re-expands, and onStop saves, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Forced to false in onCreate; when set, the next service connection or refreshAdapter call
     * starts track 0 and clears it again, so that autoplay happens once.
     */
    private boolean needsRefresh;
    /**
     * Refresh entry of the options menu, kept only when needRefreshAction is true; the spinner
     * methods expand or collapse its action view, and null means the menu has not been built or
     * has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * replays it once the item exists, and the value survives recreation through the saved state.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it whenever the playlist is
     * expandable, and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start/stop cycle.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Phase of the current-time blink: each run of the blink runnable shows the view when this is
     * true, hides it otherwise, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * View references are looked up lazily and cached; onStop nulls trackTitleView and seekBar so
     * they are found again, and updateSeekBar treats a null trackTitleView as the cue to refresh
     * the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * primaryColor tints active controls and secondaryColor inactive indicators; both start at the
     * same value and are replaced by applyToolbarTheme, called from onCreate and
     * onToolbarSwatchReady.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * A sound action code (1 ringtone, 2 notification, 3 alarm) and the track position awaiting a
     * permission outcome; -1 in either means nothing is pending. They carry the request across the
     * rationale dialog, the system settings round trip and the permission callback, and the
     * dialogs' decline and cancel paths and the permission callback reset them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * The context-menu flags are checked both when the row menu is built and when an entry is
     * chosen; shareActionEnabled decides whether the toolbar share item is shown or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Rotation of the default display recorded at creation; -1 remains when no display was
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Set by cacheServiceConnection; while null, the download and delete entries fall back to
     * sending intents to AudioCacheService, and isCachedFileAvailable reports false.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheRequest cacheSession;
    /**
     * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
     */
    int appNameId = -1;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved with the state and applied after layout
     * by onPrepareDialog; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; showTrackInfo fills them, the saved state carries them across
     * recreation, and an empty or null value hides that section with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * List of tracks; later code calls getAdapter on it without a null check, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Swatch colour delivered to onToolbarSwatchReady and applied as the control bar background.
     */
    private int toolbarColor;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it;
     * onPrepareDialog fills the dialog only while it is set, and onCreate uses it to pick a zero
     * maximum age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Reconciles this screen with the playback service when the binding arrives: publishes the
     * service, refreshes the control bar, and decides whether the service or this screen owns the
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
            // other binder type fails the cast with a ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service is shown by blinking the current time, matching what the Paused
            // state broadcast does while the screen is visible.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // Three cases: the service has no tracks, so it takes this list; the service holds a
            // matching list, so this screen adopts the service's instance and both share the same
            // current index and state; or it plays a different list, which is left untouched.
            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {

                    audioService.setPlaylist(playlist);
                    // Handing over a list resets the retry counter and clears any pending resume,
                    // so an earlier resume request does not act on the new list.
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.matches(serviceList)) {

                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);

                    // The adapter must show the adopted instance, or its highlighted row would
                    // come from the discarded local copy.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);

                }

                // Deferred autoplay requested before the service was available runs here, once,
                // and only when a local playlist exists.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // The indicators reflect the stored preferences, not the modes the service list
            // carries.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects it is stored and asked to open the cache file named after
     * this screen; a disconnect also drops the current cache session.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio268463_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Each run flips the current-time view between visible and invisible; the Paused handlers
     * start the controller and the Playing, Preparing and Stopped handlers stop it and force the
     * view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Last text given to setTrackTitle, including the no-track and error messages; it is saved
     * with the state and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Polls the service once a second while it plays; as soon as isPlaying is false the runnable
     * does not re-post itself, which ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        // Position -1 means the service has no position; ProgressBar clamps values
                        // below its minimum, so the bar sits at its start and the label shows
                        // 0:00.
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Track whose info is being fetched for dialog 3; parcelled into the saved state so the fetch
     * can start again after recreation, and cleared when info arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Task currently fetching track info; cancelled with interruption in onDestroy and when the
     * progress dialog is cancelled.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * A live-stream uri equal to this value is not fetched again; onPrepareDialog shows empty
     * metadata for it instead. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Builds the control bar and list, restores saved fields, then gets a playlist by one of three
     * routes: built directly from resource arrays, requested from the playlist manager, or awaited
     * from a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio268463_activity_title);

        // The controls are inflated from a stub; with NO_ID as the inflated id the inflated view
        // keeps the id given in its own layout instead of being assigned one, and the bar is
        // hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional; a missing button simply gets no listener, so the layout may
        // omit any of them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getAppNameResId(this);

        // True when a track-info fetch or dialog was in progress before recreation; together with
        // showingTrackInfo it makes the playlist load below use a zero maximum age instead of one
        // day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title before any service connection keeps the last status visible
            // across rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        needsRefresh = false;


        // When the manager is not loading, a fresh request is made: an expandable list is loaded
        // from its saved file, otherwise the list is built synchronously from the resource arrays
        // and shown at once.
        if (!Audio268463_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio268463_track_types, R.array.Audio268463_track_files);


            if (playlistExpandable) {
                needRefreshAction = true;

                // a saved playlist older than one day is reloaded, unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);

            } else {
                // The id string gives the built list the same identity expandPlaylist uses, and
                // the stored shuffle and repeat modes are applied at build time.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio268463/playlist_751157_495624_268463";
                builder = builder.fromResources(this, R.array.Audio268463_track_files, R.array.Audio268463_track_titles,
                        R.array.Audio268463_track_descriptions, R.array.Audio268463_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();


                playlist = builder.build();
                refreshAdapter();

            }
        } else {
            // A load is already running, so no new request is made and its result arrives through
            // PlaylistManagerReceiver; the flags are recomputed only on a fresh start, because
            // after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio268463_track_types, R.array.Audio268463_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested; the menu may not exist yet,
            // in which case startRefreshSpinner defers it.
            if (Audio268463_PlaylistManager.isExpanding(this)) {


                startRefreshSpinner();
            }
        }


        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarTheme to derive the colours from the toolbar theme; the swatch
        // callback may later repaint with a real colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio268463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves under the same keys onCreate reads; the track info strings are written even when no
     * dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 means none; otherwise it tints the control bar background. themeColor goes to
     * applyToolbarTheme, where -1 again means derive the colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(themeColor);
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise; the refresh entry exists
     * only when needRefreshAction is set, and a spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items so the submenus mirror the stored modes; SEQUENTIAL maps to shuffle
     * off and any other shuffle mode to on, while an unknown repeat mode maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {

                int itemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem radioItem = shuffleMenu.findItem(itemId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {

                int itemId = R.id.repeat_mode_off;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem radioItem = repeatMenu.findItem(itemId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; an item left at false is passed on to the base class, which also
     * happens for the shuffle choices and for repeat choices made without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshAdapter can return to
                // that row when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                // result stays false so the base class also sees the item after the mode is
                // applied.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    result = false;
                break;
            // The share text prefers what the service is playing: its now-playing text wrapped in
            // listening_to unless it is the no-track placeholder, followed by a space and the
            // item's uri when the item is remote. Without a service track the local current item's
            // label is used, and an empty message falls back to listening_to around the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildTrackLabel(currentItem);
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getAppName(Audio268463.this, appNameId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
            }
            break;
            // Stop is sent as an intent to the service's stop action rather than a direct call.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio268463.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * Handles the control bar buttons. Transport commands are delivered as intents to the bound
     * service's class; prev and next only move the local selection when the service is not playing
     * this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {

            // The service is given this playlist before play, so play targets this screen's list;
            // the track index is the local current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio268463.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio268463.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio268463.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            // When the service plays this list it moves the track itself; otherwise only the local
            // selection changes and the list is redrawn, so the highlight moves without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio268463.this, audioService.getClass());
                startService(intent);
            } else {

                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {

                Intent intent = new Intent(audioService.getNextAction(), null, Audio268463.this, audioService.getClass());
                startService(intent);
            } else {

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS, back to OFF, each with a toast naming the new mode.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {

            switch (loadRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Collapses the refresh action view and clears any deferred request, so a later menu rebuild
     * does not restart the spinner.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here records the list scroll position and playback index each time the screen loses
     * focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 returns from the system write-settings screen. If the right was granted and a
     * sound request is pending, the flow continues with the storage permission; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // returning from the write settings screen
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1)
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When a stopped screen with an expandable list comes back, the manager's status decides: an
     * expanded list is expanded again, a saved one is reloaded with a one-day maximum age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio268463_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Binds to the service with a START action, which BIND_AUTO_CREATE creates if needed, and
     * registers the three receivers; the binding and receivers are all released in onStop, so each
     * visible period has its own set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.audio.action.START", null,
                    Audio268463.this, AudioService.class);
            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives state, now-playing text, position, track and error broadcasts;
        // AudioServiceReceiver ignores them unless the service plays this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Listens for the success and error broadcasts of the ringtone service started by
        // setItemAsSound.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Receives the load, not-loaded, saved, expanded and error results from the playlist
        // manager, which answers this screen through these broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }


        // Refreshes the bar with the views found again; while audioService is still null the seek
        // bar is disabled until onServiceConnected refreshes it.
        updateSeekBar();
    }

    /**
     * Persists an expandable list unless a save is already running, cancels cache work, and
     * releases the binding and receivers; cached view references are dropped so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio268463_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is needed even when only a request was made, because bindService registered
        // the connection before onServiceConnected ran.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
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
        // The spinner is collapsed here; after recreation onCreate restarts it when the manager
        // reports that it is still expanding.
        stopRefreshSpinner();
    }

    /**
     * Cancels a running track-info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * A tap on a row plays that position; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu entries encode the action in the group id and the row position in the item id, which
     * onContextItemSelected decodes. The track info entry appears only when the row has an item,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the row position; -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            // the group id tells which action was chosen, the item id is the track position
            switch (item.getGroupId()) {
                // For the three sound actions the write-settings right comes first: if it is
                // already granted the storage permission step follows, otherwise the user is sent
                // to the settings screen and onActivityResult resumes from there.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    break;
                // Shares the label built for the chosen row; the intent is started only once a
                // text exists, and a missing playlist or item shows a toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String title = buildTrackLabel(audioItem);

                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, AppInfo.getAppName(Audio268463.this, appNameId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Opening dialog 3 triggers onPrepareDialog, which starts the actual fetch for
                // pendingTrackItem.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloadable, non-live items are queued either through the bound cache service
                // or, without a binding, by an intent to AudioCacheService; the autoplay choice,
                // true here and false in group 12, is the only difference between the two entries.
                case 11: {
                    // download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case 12: {
                    // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                // Both this entry and group 15 play the row's track exactly like a row tap.
                case 14:
                    playTrack(position);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15: {
                    playTrack(position);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so a menu on another row or list does nothing.
                case 16: {
                    // pause the current track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio268463.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case 17: {
                    // stop the current track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio268463.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // For the current track the service seeks to 0 and the cached progress is reset;
                // for any other row only the cached progress is reset, which needs the cache
                // binding. The list is redrawn only if something changed.
                case 18: {
                    // start the track again from the beginning
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {


                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                // Deletion goes through the bound cache service when available and otherwise
                // through a DELETE intent carrying the item's uri.
                case 19: {
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                }
                break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else
            result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * Builds the share text for an item: the title followed by a bracketed list of whichever of
     * album, artist and year are present, then the uri for remote items; an item without a title
     * uses its uri alone. For title "A", album "B", no artist and year "C" the label is "A (B,
     * C)". The result is always passed through listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label == null || label.length() == 0) {
                label = item.uri;
                if (label == null || label.length() == 0)
                    label = "";
                else
                    label = item.uri;
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean isAlbum = (album != null && album.length() > 0);
                boolean isArtist = (artist != null && artist.length() > 0);
                boolean isYear = (year != null && year.length() > 0);

                if (isAlbum || isArtist || isYear) {
                    label += " (";
                    if (isAlbum) {
                        label += album;
                        if (isArtist)
                            label += ", " + artist;
                        if (isYear)
                            label += ", " + year;
                    } else if (isArtist) {
                        label += artist;
                        if (isYear)
                            label += ", " + year;
                    } else if (isYear) {
                        label += year;
                    }
                    label += ")";
                }


                if (item.isRemote())
                    label += " " + item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Computes primaryColor and secondaryColor and tints the control bar. -1 means take the
     * primary text colour of the toolbar popup theme; any other value is used directly. The
     * secondary colour is derived from the same theme, or equals the primary when no theme is set.
     */
    private void applyToolbarTheme(int toolbarPopupTheme) {
            if (toolbarPopupTheme == -1) {

                int popupTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                if (popupTheme != 0) {

                    primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, popupTheme));
                }
            } else
                primaryColor = toolbarPopupTheme;

            secondaryColor = primaryColor;
            int popupTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (popupTheme != 0) {
                // The secondary colour is the popup theme's secondary text colour, a dimmer tint
                // for inactive indicators.
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, popupTheme), primaryColor);
            }

            // Transport buttons, title and times get the primary colour; the shuffle and repeat
            // indicators get the secondary colour until their update methods set their active
            // tints.
            ImageView iv = (ImageView) findViewById(R.id.play);
            if (iv != null)
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            iv = (ImageView) findViewById(R.id.pause);
            if (iv != null)
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            TextView tv = (TextView) findViewById(R.id.track_title);
            if (tv != null)
                tv.setTextColor(primaryColor);
            tv = (TextView) findViewById(R.id.time_current);
            if (tv != null)
                tv.setTextColor(primaryColor);
            iv = (ImageView) findViewById(R.id.prev);
            if (iv != null)
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            iv = (ImageView) findViewById(R.id.next);
            if (iv != null)
                iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            iv = (ImageView) findViewById(R.id.indicator_shuffle);
            if (iv != null)
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            iv = (ImageView) findViewById(R.id.indicator_repeat);
            if (iv != null)
                iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            tv = (TextView) findViewById(R.id.time_total);
            if (tv != null)
                tv.setTextColor(primaryColor);

    }

    /**
     * Asks the playlist manager service to read the saved JSON list, passing maxAgeMillis as the
     * MAX_AGE extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.action.LOAD",
                null, Audio268463.this, Audio268463_PlaylistManager.class);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", "Audio268463_playlist.json");
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaylistState. If autoplay is pending and the service is either stopped or
     * paused on another list, track 0 starts; the flag is cleared whether or not playback started.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio268463));
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }


            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (needsRefresh && playlist != null && audioService != null) {

                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
                needsRefresh = false;
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. External
     * storage must be mounted, live streams are refused, and a ringtone is refused without
     * telephony; each refusal shows a toast naming the sound type. The service receives the item,
     * the playlist folder and the type.
     */
    private void setItemAsSound(int position, int type) {
        String storageStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageStatus)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null source that differs from lastBadHtml; null yields false.
     */
    private boolean hasNewHtml(String source) {
        return source != null && !source.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty uri, and an existing file at the path the
     * service maps that uri to.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Names one of the three RingtoneManager types for messages; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Receives fetched info, clears the loader and pending item at once, and does the UI work in a
     * runnable on the handler's thread. With metadata the title gains the stream's song after a
     * blank line and the trackInfoShoutcast text gets status, listener, peak, maximum and bitrate
     * lines; album, artist and year are blanked in every case. Dialog 3 is removed and dialog 2
     * shown.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        final StreamMetadata fmetadata = metadata;
        final AudioItem fitem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty metadata object is compared by identity, so only the instance
                    // returned by StreamMetadata.empty() counts as no metadata.
                    if (fmetadata != null && fmetadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (fmetadata.getSongTitle().length() > 0)
                            trackInfoTitle = fitem.title + newLine + newLine + fmetadata.getSongTitle();
                        else
                            trackInfoTitle = fitem.title;
                        trackInfoShoutcast = (fmetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + newLine + getString(R.string.metadata_current_listeners, fmetadata.currentListeners, fmetadata.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, fmetadata.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, fmetadata.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, fmetadata.bitrate);
                    } else {
                        trackInfoTitle = fitem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = fitem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(fitem.uri);
                }
            });
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the player state name and current
     * index of the playlist. commit writes synchronously, so the values are stored before the
     * method returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Applies the mode to this screen's list and to the service's list, saves it and shows the
     * optional toast. A service list that already has the same order as the freshly shuffled local
     * list is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist nowPlaying = null;
        if (audioService != null)
            nowPlaying = audioService.getPlaylist();
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                if (playlist == null || !nowPlaying.hasSameOrder(playlist))
                    nowPlaying.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {

            showToast(msg);
        }
    }

    /**
     * Repeat mode goes to the service through its setter, to the local list directly, to the
     * indicator and to preferences; unlike shuffle, no list order changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {

            showToast(msg);
        }
    }

    /**
     * True only when both exist and the local list matches the service's; most playback controls
     * and all service broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * disables the ringtone actions.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Both buttons share the yes listener, which tells them apart by its which argument;
     * cancelling the dialog goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).
            setPositiveButton(android.R.string.ok, onYesClick).setNegativeButton(android.R.string.cancel, onYesClick).
            setOnCancelListener(onCancel).create().show();
    }

    /**
     * Selects index in the local list and, when the adapter has an item there and the service
     * exists, hands the list to the service and sends a play intent for that index. trackTitleView
     * is cleared so updateSeekBar reloads the title. If the binding is not live the same intent is
     * used to bind again; otherwise the control bar is refreshed immediately.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio268463.this, audioService.getClass());
            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a newly loaded list to the service. Both callers assign the field playlist before
     * calling, so the order check compares the service list with the new one. A reordered service
     * list that does not match is kept; otherwise the service's current track is located in the
     * new list, by its index, then by item, then by uri, and the player state is copied before the
     * handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.hasSameOrder(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // keep the track that the service is playing selected in the new list
                    int index = serviceList.getCurrentIndex();
                    // Index trace: a service list at 3 whose item equals the service's current
                    // item keeps 3; -1 or a mismatch searches the new list, and a track missing
                    // there leaves -1, so no index is set.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * requestCode is the sound action (1 ringtone, 2 notification, 3 alarm); position
     * is the track position. Both stay pending until the permission result arrives.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // The pending fields are set first so the dialog buttons, the permission callback and the
        // settings return can all read them.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {



            // After an earlier refusal the rationale is shown first; accepting requests the
            // permission with the sound action as request code, so onRequestPermissionsResult can
            // map it back to the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {



                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio268463.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);


            }
        } else {

            // The permission is already held: the action runs now and the pending request is
            // cleared.
            switch (requestCode) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the user to allow system settings changes, then opens this package's write-settings
     * screen with request code 50; declining or cancelling clears the pending request, while
     * onActivityResult handles the return.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;


        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Request codes 1 to 3 are the sound actions; on a grant the stored pendingPosition is used.
     * The pending fields are cleared for every code, including ones forwarded to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Below API level M there is no runtime check, so true is returned; from M on the system is
     * asked.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Reuses a single toast; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns "audio_event" on every call.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the progress dialog shown while it loads. Each
     * is created once per id until removeDialog discards it, and its content is filled in
     * onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // track info
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            }
            break;
            // progress while track info is being loaded
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the loader and removes the dialog, so the next showDialog(3)
                // builds a fresh one and no pending item remains.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called on every show of a managed dialog, including when the activity restores managed
     * dialogs after recreation, so a restored dialog 3 starts its fetch again from
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section shows its text with heading and divider, or hides all three when
                // the text is empty; a missing title shows the track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                            tv.setText(getString(R.string.track_has_no_title));
                        else
                            tv.setText(trackInfoTitle);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View bar = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    bar = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    bar = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    bar = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    bar = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (bar != null)
                            bar.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (bar != null)
                            bar.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; a scroll applied before measuring could be clamped to the
                                // old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Chooses a loader: live streams fetch the server status page unless the uri equals
            // lastBadHtml, asset tracks read their file descriptor, and any other track is read by
            // uri.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // live streams: read the server status page unless it failed before
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            HtmlFetchTask task = new HtmlFetchTask(new Audio268463AudioCallback(this, item));
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        PlaylistInfoCallback listener = new Audio268463PlaylistInfoCallback(this, item);

                        if (item.isAsset()) {

                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoLoader = task;

                            try {
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" give "music/a.mp3".
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio268463TrackInfoRunnable(this, item));
                                }
                            }
                        } else {

                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoLoader = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item an error runnable is posted to the handler.
                    if (handler != null) {
                        handler.post(new Audio268463ErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Refreshes the control bar from the service. The seek bar is found again on each call,
     * enabled only while the service plays this list, and given the track duration as its maximum;
     * a null trackTitleView triggers a title refresh. While playing, the one-second progress loop
     * is started.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this list; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Button visibility is set from isPlaying each time the bar is refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or a different list the bar is disabled and the play and pause
                // buttons keep their current state.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list travels to the manager through its static setCurrentPlaylist, not the intent, so it
     * is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.action.SAVE",
                null, Audio268463.this, Audio268463_PlaylistManager.class);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", "Audio268463_playlist.json");
        Audio268463_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows pause only while playing this list and play otherwise, so exactly one of the two is
     * visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a fresh expansion: a list carrying this screen's id and stored modes is placed with
     * the manager, and the intent carries the resource arrays to expand, the file to write and a
     * save-after-expanding flag. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio268463_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio268463/playlist_751157_495624_268463";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio268463_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268463_track_files);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268463_track_titles);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268463_track_descriptions);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268463_track_types);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", "Audio268463_playlist.json");
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * SHUFFLE only retints the current icon with primaryColor; the other modes restore the shuffle
     * icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Active repeat modes use primaryColor, ONE_TRACK with the repeat-one icon; OFF and unknown
     * modes use the plain icon in secondaryColor. For ALL_TRACKS the later tint replaces the
     * earlier one, leaving primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With the menu item present the spinner starts now; otherwise startProgressPending asks
     * onCreateOptionsMenu to start it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else
            startProgressPending = true;
    }

    /**
     * Reads the mode name stored by setShuffleMode, SEQUENTIAL when absent; valueOf throws on an
     * unknown name. The fallback to the playlist or service mode is reached only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {

            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Reads the name stored by setRepeatMode, OFF when absent; as with shuffle, valueOf throws on
     * an unknown name and the fallback runs only without a preferences object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {

            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent activities are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Reconciles cache entries with the playlist in the background and reports whether any entry
     * changed; all state is reached through its activity field. Each loop checks isCancelled on
     * every row, so the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio268463 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Nothing is done without a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentTrackFromCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrentTrack is only ever used
                    // together with isCurrentTrackFromCurrentPlaylist, which is then false, so no
                    // row is treated as current.
                    AudioItem trackItem = isCurrentTrackFromCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(trackItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // a completed entry whose file is missing is marked incomplete
                                if (cacheItem.complete && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState backgroundStatus = cacheItem.state;
                                // Queued entries are downloaded when auto download is on; a
                                // playing or streaming mark left on a row that is not the current
                                // track is reset to STOPPED.
                                if (autoDownload && backgroundStatus == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (backgroundStatus == CacheItem.CacheState.PLAYING || backgroundStatus == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentTrackFromCurrentPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isCurrentTrackFromCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness of cached files is checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {


            } else if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR".equals(action)) {


            }
        }
    }

    /**
     * Applies playback broadcasts to the control bar and list, but only while the service plays
     * this screen's list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.STATE");
                    intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                    // The state travels as its enum name; valueOf throws on an unknown name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                        // Preparing shows the pause button, takes the service's now-playing text
                        // as title and resets the time to 0:00 before playback starts.
                        case Preparing:


                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // Stopped resets the seek bar and time, shows play, stops blinking and
                        // blanks the title unless it is the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (currentTimeView != null) {
                                    blinkController.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state broadcast so row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string; while the service is stopped, any
                    // other incoming title is blanked when the shown text is not the placeholder,
                    // mirroring the Stopped branch.
                    String title = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0)
                        title = getString(R.string.no_track);
                    else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's answers. Loaded and expanded lists replace the local list with the
     * stored modes applied, are synced to the service and shown; a not-loaded answer starts an
     * expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {


                // Computed before the field is replaced: true when the service exists and either
                // has no list or holds one matching the old local list, which means the service
                // should receive the new list.
                boolean isCurrentPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newList = Audio268463_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded list is written back to its file with the current modes.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {

                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }



                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();



            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same check as for a loaded list, again taken before the local list is replaced.
                boolean isCurrentPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newList = Audio268463_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no expanded list was available.
                stopRefreshSpinner();


            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268463.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
