/*
 * Shows a playlist of audio tracks in a scrolling list with a transport bar, and drives playback
 * through a bound AudioService while a playlist manager service loads, expands and saves the list
 * in the background. Requests go out as intents to those services, and results come back as
 * broadcasts. Three receivers, registered in onStart and removed in onStop, turn those broadcasts
 * into seek bar, button, title and list updates. When the activity's playlist and the service's
 * playlist describe the same tracks, the activity adopts the service's instance, and shuffle and
 * repeat modes are written to shared preferences and read back from there. Each row's context menu
 * can set the track as a ringtone, notification or alarm sound after a two-stage permission check,
 * share it, manage its cache entry or open a track info dialog filled by an asynchronous fetch.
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

public class Audio268458 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog. The progress
     * dialog's preparation is what starts the info fetch, and the fetch result swaps it for the
     * info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids
    private static final int FUNCTION_SET_RINGTONE = 1;
    /**
     * onCreateItemContextMenu uses these as group ids and the row index as the item id, and
     * onContextItemSelected switches on the group id to pick the action. The request codes 1 to 3
     * passed to the permission helpers are written as literals and only happen to share values
     * with the first three ids.
     */
    private static final int FUNCTION_SET_NOTIFICATION_SOUND = 2;
    private static final int FUNCTION_SET_ALARM_SOUND = 3;
    private static final int FUNCTION_SHARE_TRACK = 4;
    private static final int FUNCTION_TRACK_INFO = 6;
    private static final int FUNCTION_DOWNLOAD_AUDIO = 11;
    private static final int FUNCTION_CACHE_AUDIO = 12;
    private static final int FUNCTION_CANCEL_DOWNLOAD = 13;
    private static final int FUNCTION_SELECT_TRACK = 14;
    private static final int FUNCTION_PLAY_AUDIO = 15;
    private static final int FUNCTION_PAUSE_AUDIO = 16;
    private static final int FUNCTION_STOP_AUDIO = 17;
    private static final int FUNCTION_RESTART_AUDIO = 18;
    private static final int FUNCTION_DELETE_CACHE = 19;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Filled in when the binding connects and set to null again in onDestroy. Almost every method
     * tests it for null first, because clicks and broadcasts can arrive before the connection
     * does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only through cacheConnection. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A running cache reconciliation, if any; onStop cancels it so the loop stops early.
     */
    private CacheStateTask cacheStateTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the description inside the track info dialog. It is read from the live
     * view in onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's text. showTrackInfo fills them, onPrepareDialog
     * shows one section for each non-empty string, and they go through the saved instance state so
     * an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, cleared
     * when the fetch ends or is cancelled, and saved as a parcelable so a recreated activity
     * restarts the fetch when the dialog is shown again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * A URI that isDifferentFromLastHtml compares against; a live stream whose URI equals it is
     * not fetched again and gets empty metadata instead. Declared volatile so a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource track list must be expanded by the
     * manager service. When set, the playlist is loaded from or expanded into a JSON file, saved
     * in onStop and refreshed in onRestart, instead of being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service are ready. Whichever of
     * onServiceConnected and bindPlaylistAdapter sees both first consumes it and resets it to
     * false.
     */
    private boolean pendingTrackStart;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Expand and collapse target for the refresh progress; null until onCreateOptionsMenu keeps
     * the refresh item, and null again when that item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh indicator was requested while refreshMenuItem did not exist yet.
     * onCreateOptionsMenu replays the request, and the flag is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it to true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and onCreate treats a restored true value as a reason to reload the playlist with no age
     * allowance.
     */
    boolean showingTrackInfo;
    private static boolean startupPending = true;
    private Playlist playlist;
    private AudioCacheRequest pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means not yet set. onCreate fills it from AppInfo.getAppNameResId, and the
     * share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Together with pendingPosition, this carries the request code (1 ringtone, 2 notification, 3
     * alarm) and the row index across the rationale dialog, the system settings screen and the
     * permission callback. A value of -1 means nothing is pending, and each path resets both
     * fields to -1 when it finishes.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the transport icons. applyToolbarColors recomputes both from the toolbar theme or
     * swatch; the active colour marks an enabled shuffle or repeat mode and the inactive colour
     * marks a disabled one.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceBindRequested turns true when bindService is called, and serviceBound turns true only
     * once the connection arrives. onStart binds only if both are false, and onStop unbinds if
     * either is true, so a binding that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches that gate both which context menu items are added and whether their actions run in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The blink phase: the next tick of blinkController shows the time label when this is true and
     * hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     * Fetch results use it to reach the dialog methods.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 means the display could not be read.
     */
    private int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and that service object is used
            // directly for state queries alongside the intents sent to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Enables the seek bar and loads duration, position and title now that the service can
            // be queried.
            updateSeekBarState();
            // A paused player blinks its time label, so blinking starts as soon as the connection
            // reports Paused.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            // Playlist hand-off. If the service has no playlist or an empty one, it gets this
            // activity's list. If the service already holds a list matching this one, the activity
            // adopts the service's instance so both share one object and the same current index.
            // If the service is playing some other list, that list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                }
                else
                    if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                    // The adapter, if one was already bound, is switched to the shared instance so
                    // row states reflect the service's playlist.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                    }
                // A start deferred until the service existed runs now, from the first track.
                if (pendingTrackStart) {
                    playTrackAt(0);
                    pendingTrackStart = false;
                }
            }
            // Icons follow the persisted modes, not the service's, so the controls show what the
            // user last chose.
            updateShuffleIcon(readShuffleMode());
            updateRepeatIcon(readRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected, the service is asked to open the cache file
     * named for this playlist; on disconnect the pending request is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            cacheService.requestCache("Audio268458_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the time label's visibility. Starting from blinkVisible false, the first
     * tick hides the label, the second shows it, and so on. The Playing, Stopped and Preparing
     * states stop the blinking and force the label visible so it does not stay hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. It reschedules itself only while
     * isPlaying is true, so the loop ends by itself after a pause or stop. A position of -1 from
     * the service means no position, and the label then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for a track. With title "Song", artist "Ann", album "Live" and no
     * year, the result is "Song (Ann, Live)"; with only a year Y it is "Song (Y)". Remote items
     * get their URI appended after a space, and an item without a title falls back to its URI
     * alone. The text is wrapped in the listening_to string, so even a null item yields that
     * template with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String taggedStreamText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String tagInfo = "";
                    tagInfo += "(";
                    if (hasArtist) {
                        tagInfo += artist;
                        if (hasAlbum)
                            tagInfo += ", " + album;
                        if (hasYear)
                            tagInfo += ", " + year;
                    }
                    else
                        if (hasAlbum) {
                            tagInfo += album;
                            if (hasYear)
                                tagInfo += ", " + year;
                        }
                        else
                            if (hasYear)
                                tagInfo += year;
                    tagInfo += ")";
                    taggedStreamText = title + " " + tagInfo;
                }
                else
                    taggedStreamText = title;
                if (item.isRemote()) {
                    if (taggedStreamText.length() > 0)
                        taggedStreamText += " ";
                    taggedStreamText += item.uri;
                }
            }
            else {
                String id = item.uri;
                if (id != null && id.length() > 0)
                    taggedStreamText = item.uri;
            }
        }
        return getString(R.string.listening_to, taggedStreamText);
    }

    /**
     * Second stage of setting a sound, after write-settings access is confirmed. It records the
     * request so the asynchronous answers can find it. Without storage permission, it shows a
     * rationale dialog when the platform asks for one and otherwise requests the permission
     * directly, and onRequestPermissionsResult then finishes the job. With permission already
     * held, it maps code 1, 2 or 3 to the ringtone, notification or alarm type at once and clears
     * the pending state.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPosition = position;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     // OK requests the permission using the stored code. Cancel,
                                     // or any other button, abandons the request and resets the
                                     // pending fields to -1 so a later callback does nothing with
                                     // stale values.
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             ActivityCompat.requestPermissions(Audio268458.this,
                                                                     new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                     pendingPermissionRequest);
                                             break;
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingPermissionRequest = -1;
                                             pendingPosition = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     pendingPermissionRequest = -1;
                                     pendingPosition = -1;
                                 }
                             });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
        }
        else {
            switch (requestCode) {
                case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the manager service to read the saved playlist file, accepting a copy no older than
     * maxAge milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.action.LOAD", null,
                               this, Audio268458_PlaylistManager.class);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", "Audio268458_playlist.json");
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for one item. Null metadata, or the StreamMetadata.empty() value
     * that onPrepareDialog passes when no fetch is made, gives just the item title and no
     * stream-status section. Otherwise the title gains two line breaks and the current song title,
     * and the status text lists online state, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are blanked, so their sections stay
     * hidden.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String eol = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
                                                           : getString(R.string.metadata_status_offline))
                + eol
                + getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) + eol
                + getString(R.string.metadata_peak_listeners,
                        metadata.peakListeners) + eol
                + getString(R.string.metadata_max_listeners,
                        metadata.maxListeners) + eol
                + getString(R.string.metadata_bitrate,
                        metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion point for a track info fetch. The task fields are cleared at once, and the dialog
     * work is posted to the main-thread handler, where the progress dialog is replaced by the info
     * dialog with its scroll reset to the top. onPrepareDialog also calls this directly, and
     * posting keeps the dialog swap out of that dialog's own preparation.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is connected, the URI is non-empty and the cache path it
     * maps to exists as a file.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only if its order differs
     * from the local one; when onServiceConnected made both fields the same object, the single
     * shuffle above already applies, and shuffling again would reorder it twice. The mode name is
     * then committed under PLAYLIST_MODE, which readShuffleMode reads, and a non-empty message is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity",
                                                             MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, and commits the name
     * under REPEAT_MODE for readRepeatMode. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIcon(repeat);
        SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity",
                                                             MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when the service is playing and
     * the playlist it holds is this activity's, so playback of another list shows the play button
     * here. Buttons are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null URI. While lastBadHtml is null, every non-null URI counts as
     * different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so rapid shuffle or repeat taps replace the text on screen instead of
     * queueing several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * First stage of setting a sound when the app may not change system settings. It stores the
     * pending request and explains why it needs access. OK opens the system screen for this
     * package with request code 50; onActivityResult re-checks the grant and continues with the
     * storage permission stage. Cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.pelvovo.sholawatnissasabyanterbaru"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingPermissionRequest = -1;
                                             pendingPosition = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     pendingPermissionRequest = -1;
                                     pendingPosition = -1;
                                 }
                             });
    }

    /**
     * Hands a freshly loaded list to the service without losing the track the service is on. If
     * the service's list differs in order from the activity's list and does not match the new one,
     * the method returns without handing anything over. Otherwise the current index comes from the
     * service's list when it points at the service's current item, and failing that from searching
     * the new list for that item, first by item and then by URI. The index is applied only if
     * valid, the player state is copied, and the list goes to the service.
     */
    private void syncPlaylist(Playlist transferPlaylist) {
        if (audioService != null && transferPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.matches(transferPlaylist))
                        return;
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newTrackIndex = transferPlaylist.indexOf(serviceItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = transferPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                            newTrackIndex = -1;
                    }
                    if (transferPlaylist.isValidIndex(newTrackIndex))
                        transferPlaylist.setCurrentIndex(newTrackIndex);
                }
                transferPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(transferPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A toolbarColor of -1 means the colour is derived from the toolbar theme's primary text
     * colour. The inactive tint is the theme's secondary colour derived from the active one, or
     * the active colour when no toolbar theme is set. The play, pause, previous and next buttons
     * and the time and title texts take the active colour; shuffle and repeat start inactive until
     * their update methods recolour them.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        }
        else
            activeIconColor = toolbarColor;
        inactiveIconColor = activeIconColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeIconColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeIconColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeIconColor);
    }

    /**
     * The checks run in this order, each ending with its own toast on failure: external storage
     * mounted, a playlist present, a valid row index, not a live stream, and telephony available
     * when a ringtone is asked for. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached; before the controls exist, the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * The playlist's current index is set even when the service is missing, so the list highlight
     * still moves. Playback starts only when the adapter has an item at that index and the service
     * is available. trackTitleView is cleared so that updateSeekBarState, which reloads the title
     * only when that view is null, shows the new track's text. If the binding is not up yet,
     * binding here lets onServiceConnected refresh the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBarState();
        }
    }

    /**
     * The view is looked up lazily and cached, like setTotalTime.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Lower-cases the fixed word and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Negative positions, such as a click on a row that no longer has an adapter position, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * statusText is stored even when the view is missing. It is saved in the instance state and
     * compared against no_track by the state receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so the
     * controls here do not follow playback of another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.STATE");
                    intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlayerState constant; valueOf throws
                    // for anything else.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Playing: {
                            // Playing re-reads duration and position and restarts the progress
                            // poller, which stops by itself whenever playback halts.
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkController != null)
                                blinkController.start();
                            break;
                        }
                        // Stopped resets the bar and label to zero and blanks the title, unless
                        // the title already shows no_track.
                        case Stopped: {
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        }
                        // While preparing, the pause button is shown so the user can stop a slow
                        // start, and the position is reset to zero.
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        }
                    }
                    // Rows show per-track play state, so the whole list is redrawn after every
                    // state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else
                    if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String taggedStreamTitle = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text is blanked while the service
                    // is stopped, unless the title already shows no_track.
                    if (taggedStreamTitle == null || taggedStreamTitle.length() == 0) {
                        taggedStreamTitle = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            taggedStreamTitle = "";
                    }
                    setTrackTitle(taggedStreamTitle);
                }
                else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's state,
     * off the main thread. The activity field must be set before execute. The result is a Boolean
     * that tells whether any record changed, and onPostExecute redraws the list only in that case.
     * The loops check isCancelled on every item, so the cancel in onStop ends them early.
     */
    final class CacheStateTask extends AsyncTask {
        Audio268458 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean progressChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, playerItem is the empty item and
                    // playingThisPlaylist is false, which also blocks every current-item branch
                    // below.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playerItem = playingThisPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(playerItem);
                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A record marked complete is reset when caching is off or its
                                // file is gone, so a row does not show a download that cannot be
                                // played.
                                if (cacheItem.complete && !(cacheEnabled && activity.cachedFileExists(itemUri))) {
                                    activity.cacheService.setComplete(itemUri, false);
                                    progressChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else
                                    if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    progressChanged = true;
                                }
                            }
                            // The current item's record follows the player: streaming or playing
                            // while it plays, paused while paused, and unchanged when stopped.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        progressChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        progressChanged = true;
                                    }
                                }
                                else
                                    if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    progressChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the completeness check runs; play states are left as
                    // they are.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.contains(itemUri)
                                && activity.cacheService.getItem(itemUri).complete
                                && !(cacheEnabled && activity.cachedFileExists(itemUri))) {
                                activity.cacheService.setComplete(itemUri, false);
                                progressChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(progressChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean progressChanged = (Boolean)result;
            // A cancelled task does not touch the list, because the activity may already be
            // stopping.
            if (!isCancelled() && progressChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service's list with the list being replaced. A service with no list counts as
                // playing this one.
                boolean playingThisPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                // getCurrentPlaylist hands over the list that the manager built; a second call
                // returns whatever is pending then. A null result means nothing arrived, and the
                // current list is left unchanged.
                Playlist newLoadedPlaylist = Audio268458_PlaylistManager.getCurrentPlaylist();
                if (newLoadedPlaylist != null) {
                    playlist = newLoadedPlaylist;
                    // Modes come from preferences rather than the loaded file, so the user's
                    // latest choice wins over whatever was saved with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(readShuffleMode());
                    updateRepeatIcon(readRepeatMode());
                    // Saving right away writes the preference modes back into the file.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBarState();
                    // A paused service restores the blinking time label after the list is rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else
                if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is built again from resources by the manager
                // service.
                expandPlaylist();
            }
            else
                if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is sent: the EXPAND request
                // asked the manager to save after expanding.
                boolean playingThisPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist newLoadedPlaylist = Audio268458_PlaylistManager.getCurrentPlaylist();
                if (newLoadedPlaylist != null) {
                    playlist = newLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIcon(readShuffleMode());
                    updateRepeatIcon(readRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh indicator stops whether or not a list arrived.
                stopRefreshIndicator();
            }
            else
                if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else
                if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field and holds a PlaylistStatus name; valueOf
                // throws if the name is not a PlaylistStatus constant.
                String statusText = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sequential, and any unlisted mode, resets the shuffle drawable with the inactive tint.
     * SHUFFLE keeps the current drawable and switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
        switch (shuffle) {
            case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                    shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unlisted modes use the plain repeat drawable with the inactive tint. ONE_TRACK swaps
     * in the repeat-one drawable, and ALL_TRACKS keeps the plain drawable; both take the active
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
        switch (repeat) {
            case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the manager to write the list to the same JSON file that loadPlaylist and
     * expandPlaylist use. Completion arrives as PLAYLIST_SAVED, which the receiver accepts without
     * further action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.action.SAVE", null,
                               this, Audio268458_PlaylistManager.class);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", "Audio268458_playlist.json");
        // The list goes to the manager through its static pending slot rather than the intent. A
        // later setCurrentPlaylist before the service runs replaces it.
        Audio268458_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell carrying the playlist id, automatic load mode, the persisted
     * shuffle and repeat modes and this class name. The shell goes into the manager's pending
     * slot, and the intent passes the resource array ids for files, titles, descriptions and track
     * types. The manager expands the tracks, saves the result and broadcasts PLAYLIST_EXPANDED or
     * an error, either of which stops the indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio268458_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio268458/playlist_751157_495624_268458";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = readShuffleMode();
        expander.repeatMode = readRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio268458_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268458_track_files);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268458_track_titles);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268458_track_descriptions);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268458_track_types);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", "Audio268458_playlist.json");
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    /**
     * The row index becomes each menu item's id so onContextItemSelected can find the row again.
     * An index outside the playlist gives an empty menu. A null item at a valid index gets the
     * generic header and no track info entry. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(FUNCTION_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(FUNCTION_SET_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(FUNCTION_SET_NOTIFICATION_SOUND, itemId, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(FUNCTION_SET_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(FUNCTION_SHARE_TRACK, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio268458_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Before onCreateOptionsMenu has run there is no menu item to expand, so the request is kept
     * in startProgressWhenReady and replayed once the item exists.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * The flag is cleared even without a menu item, so a deferred start that has not run yet is
     * cancelled.
     */
    void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The grant is
     * read back with canWriteSettings rather than from resultCode. On success the saved request
     * moves on to the storage permission stage; otherwise the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPosition != -1)
                    ensureStoragePermissionThenSet(pendingPermissionRequest, pendingPosition);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this activity's list and starts it at that list's current index, or
     * at 0 when there is no list. Pause and stop only send intents to the service. Previous and
     * next go to the service when it is playing this list; otherwise they only move this list's
     * cursor and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
                if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            else
                if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            else
                if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                else
                    if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
                if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                else
                    if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
                if (viewId == R.id.indicator_shuffle) {
                // Toggles from the persisted mode, not from the icon, so the two cannot drift
                // apart.
                if (readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else
                if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = readRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * An item id of -1 carries no row and goes straight to the base class. All groups handled here
     * report true; only unknown groups ask the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Sound actions use a two-stage check: write-settings access first, then storage
                // permission. The literal codes 1, 2 and 3 pick ringtone, notification and alarm
                // in the later stages.
                case FUNCTION_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            ensureStoragePermissionThenSet(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case FUNCTION_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            ensureStoragePermissionThenSet(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case FUNCTION_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            ensureStoragePermissionThenSet(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case FUNCTION_SHARE_TRACK:
                    if (!shareMenuEnabled)
                        break;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // The selected row is shared even if another track is playing, through a
                    // plain-text send intent.
                    String shareText = buildNowPlayingText(selectedItem);
                    if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    break;
                case FUNCTION_SELECT_TRACK:
                case FUNCTION_PLAY_AUDIO:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case FUNCTION_TRACK_INFO:
                    if (playlist == null)
                        break;
                    // The fetch itself starts in onPrepareDialog for the progress dialog, using
                    // pendingTrackInfoItem.
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingTrackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;
                case FUNCTION_DOWNLOAD_AUDIO:
                    if (playlist == null)
                        break;
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null
                        && downloadItem.isDownloadable()
                        && !downloadItem.type.isLiveStream()) {
                        // Download differs from cache only in the autoplay argument, true here.
                        // Without a connected cache service the same request goes out as an
                        // intent.
                        if (cacheService != null)
                            cacheService.download(downloadItem.uri, false, true);
                        else {
                            Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case FUNCTION_CACHE_AUDIO:
                    if (playlist == null)
                        break;
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null
                        && cacheItem.isDownloadable()
                        && !cacheItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(cacheItem.uri, false, false);
                        else {
                            Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case FUNCTION_DELETE_CACHE:
                    if (playlist == null)
                        break;
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCache(deleteItem.uri);
                        else {
                            Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DELETE",
                                                       null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                case FUNCTION_RESTART_AUDIO:
                    if (audioService == null || playlist == null)
                        break;
                    // On the row currently playing in the service, the service seeks to 0 and the
                    // cached progress is reset. On any other row only the cached progress is
                    // reset, if a cache service exists.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                    case FUNCTION_CANCEL_DOWNLOAD:
                    if (playlist == null || cacheService == null)
                        break;
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null)
                        cacheService.cancelDownload(cancelItem.uri);
                    break;
                case FUNCTION_PAUSE_AUDIO:
                    if (audioService == null || playlist == null)
                        break;
                    // Pause and stop act only on the row that is current in the service's copy of
                    // this list; on other rows they do nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                                   this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case FUNCTION_STOP_AUDIO:
                    if (audioService == null || playlist == null)
                        break;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Sets up the controls and list, restores saved state, and then chooses where the playlist
     * comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio268458_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // If inflating the controls stub returns nothing, the stub is hidden so it takes no
            // space.
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The recycler view is required; later code calls getAdapter on it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);
        boolean getDetailedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getDetailedTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was under way; getDetailedTrackInfo forces the
            // reload below to ignore the saved copy's age.
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                getDetailedTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // No automatic start is requested when the screen is created.
        pendingTrackStart = false;
        // When the manager is already loading or expanding, no second request is started; its
        // broadcast will deliver the list. Only a fresh start recomputes expandability, since a
        // restored state already holds both flags.
        if (Audio268458_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist
                    .isExpandable(this,
                                  R.array.Audio268458_track_types,
                                  R.array.Audio268458_track_files);
            }
            if (Audio268458_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio268458_track_types,
                                                           R.array.Audio268458_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An age of 0 forces a reload while track info is shown or being fetched;
                // otherwise a saved copy up to 86400000 milliseconds (one day) old is accepted.
                long maxAge = (showingTrackInfo || getDetailedTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Lists that need no expansion are built directly from the resource arrays and
                // bound right away, with no round trip to the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio268458/playlist_751157_495624_268458";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                       R.array.Audio268458_track_files,
                                       R.array.Audio268458_track_titles,
                                       R.array.Audio268458_track_descriptions,
                                       R.array.Audio268458_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = readShuffleMode();
                resourceExpander.repeatMode = readRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyToolbarColors(-1);
    }

    /**
     * A dialog is created once per id and reused until removeDialog; onPrepareDialog runs every
     * time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next show creates it fresh and runs the fetch again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar with its own icon when sharing is on, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a start that was
     * deferred earlier is replayed once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshIndicator();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Only the running fetch and the service reference are released here; unbinding and receiver
     * removal happen in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text, with the URI added for remote items. Without a
     * loaded track it uses the current row of this list, and as a last resort the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the list is rebuilt, so bindPlaylistAdapter
                // can return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items report false, so the base class also receives them through the
                // final return.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown, including when the system shows it again after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Each section (heading, divider and text) is shown only when its string is
                // non-empty. After showTrackInfo, artist, album and year are empty, so only title,
                // stream status and description can appear.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the view has been laid out
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else
            if (id == DIALOG_GETTING_TRACK_INFO) {
            // The pending item restored from the saved state lets a fetch that was interrupted by
            // recreation start again here.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched unless its URI equals lastBadHtml, in which case
                    // empty metadata is passed on right away.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        HtmlFetchTask.AudioCallback callback = new Audio268458AudioCallback(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                        onTrackInfoLoaded(item, StreamMetadata.empty());
                }
                else {
                    pendingTrackInfoItem = item;
                    PlaylistInfoCallback callback = new Audio268458PlaylistInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String originalUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are joined with the playlist folder: folder "audio" and
                            // URI "a.mp3" give "audio/a.mp3"; an empty or missing folder leaves
                            // the URI as it is.
                            final String assetUri = folder != null && !"".equals(folder)
                                ? (folder + "/" + originalUri)
                                : originalUri;
                            task.execute(getAssets().openFd(assetUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio268458TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read through the
                        // stream info task using their URI.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item, the progress dialog is removed through the handler, after
                // this preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the persisted modes; an
     * unlisted repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                switch (readRepeatMode()) {
                    case OFF: menuItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                    default: menuItemId = R.id.repeat_mode_off; break;
                }
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from ensureStoragePermissionThenSet. The row index is read from
     * pendingPosition because the callback carries only the request code. The pending state is
     * cleared on every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults counts as denied. pendingPosition still holds the row index stored
        // by the permission helper.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists react when the screen comes back. A list left in the expanded
        // state is expanded again, a saved one is reloaded with a one-day age allowance, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio268458_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
                if (playlistStatus == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when one exists, so a missing key reads back as null.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog view only while the dialog shows;
        // otherwise no value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to the service with the START action unless a bind is already requested.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop clears
        // the fields, so one start and stop cycle registers each receiver once.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268458.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // Brings the seek bar in line with whatever the service reports at this moment.
        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is idle, so a save or expand already under way
        // is not disturbed.
        if (playlistExpandable && !Audio268458_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinds even if the connection never arrived, and resets both flags so onStart binds
        // again next time.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find them again; a null trackTitleView also
        // makes updateSeekBarState reload the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * A background of -1 means no swatch colour, and the controls bar keeps its look. A text
     * colour of -1 is passed on and makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * The seek bar is enabled only while the service plays this activity's list. Its maximum is
     * the track duration, and a position or duration of -1 shows as 0:00.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is refreshed only after trackTitleView was cleared, as playTrackAt
                    // and onStop do, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // Starts the one-second poller; it stops by itself once playback halts.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // The listener is replaced on each call. A drag seeks the service only while it
                // plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The first call creates the adapter with this activity as click and context menu listener;
     * later calls only swap the playlist in. The list then scrolls back to the index stored by
     * saveListPosition. A pending start plays track 0 if the service is stopped, or if it is
     * paused on a different list, so a paused track of this same list is not restarted.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new AudioListAdapter(this, Audio268458.this,
                                                             Audio268458.this,
                                                             playlist, R.layout.audio_list_row_audio268458));
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (pendingTrackStart
                && playlist != null
                && audioService != null) {
                boolean sharedPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !sharedPlaylist)) {
                    playTrackAt(0);
                }
                pendingTrackStart = false;
            }
        }
    }

    /**
     * The persisted name wins, and OFF is the default when nothing is stored. valueOf returns a
     * constant or throws, so the fallback chain below runs only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity",
                                                             MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
                if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as readRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity",
                                                             MODE_PRIVATE);
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                                                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
                if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current track index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The gate for broadcasts, controls and the seek bar: true only when the service holds a
     * playlist that matches this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the check is skipped and returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent. It hides the ringtone menu entry and blocks ringtones in setAsSound.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
