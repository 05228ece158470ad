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
 * Acts as the click listener for the control-bar buttons and as the adapter's item-click and
 * context-menu callback, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu with the row position.
 */
public class Audio268464 extends AndromoActivity
                       implements View.OnClickListener,
                                  AudioListAdapter.ItemClickListener,
                                  AudioListAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed-dialog calls: showDialog creates the dialog once in
     * onCreateDialog, then onPrepareDialog fills it on every show.
     */
    private final static int VIEW_TRACK_INFO_DIALOG_ID = 2;
    private final static int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request codes for ActivityCompat.requestPermissions; the same values are stored in
     * pendingRequestType, so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private final static int PERMISSION_TO_SET_RINGTONE = 1;
    private final static int PERMISSION_TO_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_TO_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the pending sound request.
     */
    private final static int WRITE_SETTINGS_PERMISSION = 50;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable uses
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
     * no_track string to decide whether a stop or a new now-playing text should blank the title.
     */
    private String statusText;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private int toolbarColor;

    /**
     * The track-info fields below are written by showTrackInfo, read by onPrepareDialog to fill
     * the info dialog, and saved and restored across recreation so an open dialog comes back with
     * the same content.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value makes onPrepareDialog start a loader for
     * it, and it is saved as a parcelable so a fetch in progress restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running background fetch for track info; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Compared with a track uri by isNewHtml and saved and restored under its own key; being
     * volatile, a write on any thread is seen by the others.
     */
    volatile String lastBadHtml;

    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or adapter refresh starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action may be requested before the options menu exists; startProgressWhenReady
     * records that so onCreateOptionsMenu starts the animation once refreshMenuItem is known.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * This activity's copy of the playlist; onServiceConnected may replace it with the service's
     * own object, after which both share the current index and modes.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheRequest cacheRequest;
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means unset; onCreate fills it and the share actions pass it to
     * AppInfo.getAppName.
     */
    int defaultColor = -1;
    /**
     * Sound request waiting for a permission outcome; -1 in both fields means nothing is pending,
     * and each cancel or completion path sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Recomputed by applyColors from the toolbar theme or swatch; the shuffle and repeat icons are
     * tinted with primaryColor when active and secondaryColor when not.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound is set only once the connection arrives, while serviceBindRequested is set as
     * soon as bindService is called; onStart checks both so a bind already on its way is not
     * repeated, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, IBinder service) {
            // The binder wraps a reference to the running service; serviceRef.get() returns it, so
            // every later call goes straight to the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player shows its time blinking, as in the Paused broadcast case.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // Hands the playlist over: an empty service gets this activity's list; a service
            // holding a matching list keeps it and this activity adopts the service's object so
            // both share one current index and state; a service playing some other list is left
            // alone.
            if (playlist != null && audioService != null) {
                // Transfer current playlist to the audio service.
                Playlist p = audioService.getPlaylist();
                if (p == null ||
                    p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                } else {
                    // matches decides whether the two lists count as the same playlist; only then
                    // is the activity's copy swapped for the service's.
                    if (playlist.matches(p)) {
                        // Use the service's copy of the playlist.
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);

                        // Update the adapter.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }

                // A refresh that asked for playback before the service existed starts the first
                // track now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons follow the stored preferences rather than the service, so they match what
            // onClick and the menu will toggle from.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, IBinder service) {
            // Once connected, the cache service is asked to open this activity's cache file by
            // name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio268464_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing cacheRequest along with the flag drops any request tied to the lost
            // connection.
            cacheRequest = null;
        }
    };

    // Toggles the visibility of the current time while paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run shows the time when blinkOn is set and hides it otherwise, then flips
            // blinkOn, so successive runs alternate; nothing happens until the view has been
            // looked up.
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
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)", and a remote item then gets a space and its uri appended. The result
     * is placed into the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText;

        // A null item yields the format string filled with an empty name.
        if (item != null) {
            nowPlayingText = item.title;
            // With no title the uri, or else an empty string, is used as is; album, artist, year
            // and the remote-uri suffix are only added when a title exists.
            if (nowPlayingText == null ||
                nowPlayingText.length() == 0) {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlayingText = item.uri;
                else
                    nowPlayingText = "";
            } else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean albumValid = (album != null && album.length() > 0);
                final boolean artistValid = (artist != null && artist.length() > 0);
                final boolean yearValid = (year != null && year.length() > 0);
                // Details join in the fixed order album, artist, year with ", " between the ones
                // present, inside one pair of parentheses.
                if (albumValid || artistValid || yearValid) {
                    String trackDetails = nowPlayingText + " (";
                    if (albumValid) {
                        trackDetails += album;
                        if (artistValid)
                            trackDetails += ", " + artist;
                        if (yearValid)
                            trackDetails += ", " + year;
                    } else if (artistValid) {
                        trackDetails += artist;
                        if (yearValid)
                            trackDetails += ", " + year;
                    } else if (yearValid) {
                        trackDetails += year;
                    }
                    nowPlayingText = trackDetails + ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
        } else {
            nowPlayingText = "";
        }

        // Always formatted, even for an empty name, so callers never get null back.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is held. The
     * request is stored first so the rationale dialog or onRequestPermissionsResult can finish it
     * later; the requestType is also the permission request code.
     */
    private void setSoundWithPermission(int requestType, int position) {
        // Store the requested action so we can take care of it in the
        // permission result event.
        pendingRequestType = requestType;
        pendingPosition = position;

        // Storage permission is checked after canWriteSettings has passed, so both permissions are
        // needed before applySound runs.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Need to request permission.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale dialog is shown only when the platform says so; its OK button then
            // asks for the permission with the stored request type as code.
            if (showRationale) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Canceling the action.
                                    pendingRequestType = -1;
                                    pendingPosition = -1;
                                    break;

                                // pendingRequestType still holds the requestType stored at the top
                                // of this method, so the request code matches the sound type.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Show the permissions dialog.
                                    ActivityCompat.requestPermissions(Audio268464.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestType);
                                    break;

                                default:
                                    // Canceling the action.
                                    pendingRequestType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Canceling the action.
                            pendingRequestType = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio268464.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // The permission has already been granted.
            switch (requestType) {
                // Maps each request type to its RingtoneManager sound type; any other value falls
                // through and is only cleared below.
                case PERMISSION_TO_SET_RINGTONE:
                    applySound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_TO_SET_NOTIFICATION_SOUND:
                    applySound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_TO_SET_ALARM_SOUND:
                    applySound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is done at once here, so the pending fields are cleared straight away.
            pendingRequestType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON no older than the given
     * age; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts
     * an expansion.
     */
    private void loadPlaylistFile(final long maxAgeMilliSecs) {
        Intent svcIntent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.action.LOAD", null,
                this, Audio268464_PlaylistManager.class);
        svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME",
                "Audio268464_playlist.json");
        svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(svcIntent);
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata and shows the info
     * dialog. Loader and pending item are cleared first, so the progress dialog's cancel handler
     * and onSaveInstanceState no longer see a fetch running.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        // The dialog work is posted to the handler created with the activity, so it runs on the
        // main thread whatever thread calls in.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String nl = System.getProperty("line.separator");
                    // Metadata is compared by reference with StreamMetadata.empty(); only other,
                    // non-null metadata fills the stream section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Show detailed track info for current Shoutcast metadata.
                        if (metadata.getSongTitle().length() > 0) {
                            // Shoutcast metadata: Main title and artist.
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            // No Shoutcast metadata. Use selected playlist item title.
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status gives the online string, zero the offline string;
                        // listener counts and bitrate follow on separate lines.
                        int listeners = metadata.currentListeners;
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners, listeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // No detailed track info available.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // Scroll resets to the top for a newly shown description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog in onCreateDialog on first use and then calls
                    // onPrepareDialog, which copies these fields into it.
                    showDialog(VIEW_TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * value reset the drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode value) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (value) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, updates the icon
     * and saves the mode name under PLAYLIST_MODE; commit writes synchronously, so the next
     * loadShuffleMode sees the new value.
     */
    private void setShuffleMode(final Playlist.ShuffleMode value, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = value;
            // Switching on shuffle reorders the local list right away.
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = value;
            // When the service holds the same object as this activity, which onServiceConnected
            // can arrange, hasSameOrder is true after the local shuffle, so the list is not
            // shuffled a second time.
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle unless it already has the same order as this activity's playlist.
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(value);

        // Save mode to preferences.
        SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", value.name());
                ed.commit();
            }
        }

        // Menu callers pass null, so only the control-bar toggle shows a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF and any other value show the plain repeat icon in secondaryColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode value) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (value) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The PorterDuff tint set right after this is the one left on the view.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service through its setter and on the local playlist directly, then
     * stores the name under REPEAT_MODE in the same preferences file used by loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode value, final String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(value);
        if (playlist != null)
            playlist.repeatMode = value;

        updateRepeatIcon(value);

        // Save mode to preferences.
        SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", value.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog in other ways reaches the cancel listener instead.
     */
    private void showPermissionRationale(final String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener){
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is on and the service is playing this playlist;
     * otherwise the play button shows. Buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sets primaryColor and secondaryColor and tints the control bar. A value of -1 takes the
     * primary text color of the toolbar theme; any other value is used as given.
     */
    private void applyColors(int primary) {
        // With -1 and no toolbar theme, primaryColor keeps its previous value.
        if (primary == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            primaryColor = primary;
        }
        // secondaryColor starts equal to primaryColor and is replaced only when a toolbar theme is
        // found.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }

        // Play, pause, title, current time, previous, next and total time use primaryColor; the
        // shuffle and repeat indicators use secondaryColor until updateShuffleIcon or
        // updateRepeatIcon sets them again.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * The view is looked up once and cached; calls before the layout has it are ignored.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * On Android versions where settings writes need a separate grant, shows a rationale whose OK
     * opens the system write-settings screen for this package; the answer arrives in
     * onActivityResult under WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettings(int requestType, int position) {
        pendingRequestType = requestType;
        pendingPosition = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Canceling the action.
                            pendingRequestType = -1;
                            pendingPosition = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // Show the permissions dialog.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri makes the settings screen open for this app.
                            intent.setData(Uri.parse("package:com.pelvovo.sholawatnissasabyanterbaru"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                            break;

                        default:
                            // Canceling the action.
                            pendingRequestType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Canceling the action.
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping its place. The receivers assign
     * playlist before calling, so the order check below compares the service's list with the new
     * list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons that follow.
                Playlist.sync();
                // A service list in the same order needs no change; a differing one that does not
                // match the new list belongs to other content and is left untouched by the early
                // return.
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it still names the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by uri. Example: service index 3 but a different current item
                    // found at position 5 gives index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new list's own
                    // current index alone.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the player's state, so rows show the right playing or paused
                // mark.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list is set even when the service had none, and retries restart from zero.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One toast is reused, so successive messages update it rather than each making a new one;
     * empty or null messages show nothing.
     */
    private void showToast(final String message) {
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
     * Negative positions are ignored; others start that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu: the group id names the action and the item id holds the row position,
     * which onContextItemSelected reads back. Invalid positions get no entries.
     */
    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu,
            int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info needs an item; a row with no item gets only the generic header.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as judged by hasTelephony, which also counts an
            // unknown device as having it.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks storage, item and stream type, then hands the item, the playlist's folder and the
     * sound type to SetRingtoneService; failures show a long toast naming the problem.
     */
    private void applySound(int position, int type) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; read-only and other states go to the no-storage
        // message.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    // A live stream has no fixed file, so it cannot become a device sound.
                    if (item.type.isLiveStream()) {
                        // Can't set a ringtone or notification sound for
                        // a live stream.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs telephony; notification and alarm sounds go ahead
                        // without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service works from the item, folder and type extras; its result
                        // broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted, so we can neither read nor write.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for a RingtoneManager type; the three request paths in this class
     * pass only those three types.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Registered in onStart for the ringtone service's set and error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts onto the controls; every action is dropped unless the
     * service is playing a playlist that matches this activity's one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked per broadcast, so a service playing another list never moves this activity's
            // seek bar or title.
            if (isPlayingThisPlaylist()) {

                if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.STATE");
                    intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlayerState name; Enum.valueOf throws on any other
                    // name or on null.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                    switch (state) {
                        // Stop resets the bar to zero, shows the play button, ends blinking with
                        // the time left visible, and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            {
                                // statusText is compared with no_track so a "no track" title
                                // survives a stop while a track name is cleared.
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Pause shows the play button and starts the blinking time.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        // updateSeekBar reads duration and position again and schedules
                        // progressUpdater while playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // A track being prepared takes the service's now-playing text as title and
                        // resets the bar and time to zero before playback starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Reset the seekbar and current position.
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                    }

                    // Update the list adapter.
                    {
                        // Every state change redraws the rows, since they show play state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only when a seek bar is cached; onStop clears it, so
                    // updates stop until updateSeekBar runs again.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text is blanked while the player
                    // is stopped, unless the title already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message leaves the title as it
                    // was.
                    String errorMessage = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * statusText is recorded even if the title view is not found yet, so the text can still be
     * saved and restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Before Android M there is no separate settings-write permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returning from the write-settings screen: with the permission granted, a pending request
     * continues in setSoundWithPermission, which then checks storage permission; without it the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending fields must be set; a cleared request does nothing.
                if (pendingRequestType != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingRequestType, pendingPosition);
            } else {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Telephony is assumed unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            // Either we have a telephony radio, or we can't tell.
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view as a progress indicator; without a menu item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu creation does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, with this activity as all three listener roles, or gives
     * the current playlist to the existing adapter; then restores the scroll position saved by
     * savePosition.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // An existing adapter is reused so the list is not rebuilt.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio268464));
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // listIndex defaults to 0 when nothing was saved.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on
            // another playlist; it is cleared either way once a playlist and service exist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Syncs the seek bar with the service: enabled only while the service plays this playlist,
     * maximum set to the duration, position and both times filled in, a user-drag listener
     * installed and progress polling started while playing.
     */
    private void updateSeekBar() {
        // Looked up on every call, as onStop clears the cached bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded the bar just resets to zero.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack clears trackTitleView, so after a new track the title is reset
                    // from the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 shows as 0:00. Example: position 65000 is
                    // passed to TimeFormatter.format for the current-time text.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Polling starts one second later and progressUpdater keeps itself going while
                    // playing.
                    if (audioService.isPlaying()) {
                        // Update the progress after a short delay.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress changes made by the code itself have
                        // fromUser false and are ignored.
                        if (fromUser) {
                            // The seekbar has been changed by the user.
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The button state follows the service after the bar has been set up.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second while it is playing; once playback stops, or the seek bar is
     * cleared in onStop, no new run is posted and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        // A -1 position is given to setProgress as is, which the progress bar
                        // clamps to its minimum, and the text shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Each run posts the next one, so the poll repeats only while isPlaying stays
                    // true.
                    if (audioService.isPlaying()) {
                        // Update the progress after a short delay.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Marks the track current, gives the whole playlist to the service and sends the play action
     * with the track index; the service then plays this activity's list even if it held another.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter at the same index; with no adapter or no item nothing
        // is sent.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                // Retries and any pending resume are reset so the new track starts fresh.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumeRequested(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Tell the service what track to play.
                serviceIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Cleared so updateSeekBar reloads the title from the service.
                trackTitleView = null;

                // If the connection is not up yet the play intent is also used to bind;
                // updateSeekBar then runs from onServiceConnected.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Stores the playlist in the manager's static slot and then starts the save action, so the
     * service finds the list to write to the JSON file; completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylistNow() {
        // Update playlist on disk.
        Intent svcIntent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.action.SAVE", null,
                this, Audio268464_PlaylistManager.class);
        svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME",
                "Audio268464_playlist.json");
        // The playlist has to be in place before startService, since the service reads it from
        // there.
        Audio268464_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Reconciles the cache service's per-track records with the playlist off the main thread, then
     * redraws the rows if anything changed. The activity field has to be set before execute, since
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio268464 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Set whenever a cache record changes, so onPostExecute redraws only when needed.
            boolean listViewDirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean saveCache = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                // With a service, cache flags, queued downloads and play-state marks are all
                // reconciled; without one only the cache flags are.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, each track is compared with
                    // AudioItem.empty(), so isPlayingItem is decided against that empty item.
                    AudioItem playingItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Fix-up the saved status of cached audio.
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling in onStop stops the loop
                    // at the next track.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);

                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A track marked complete stays so only if caching is on and the
                                // cached file exists at the service's path; otherwise its complete
                                // flag is cleared.
                                if (cacheItem.complete) {
                                    // Item is marked as cached. Keep it only if we are
                                    // caching and the cached file exists.
                                    boolean itemKept = saveCache && (activity.cacheService != null && itemUri != null && itemUri.length() > 0 && (new File(activity.cacheService.getPath(itemUri))).exists());
                                    if (!itemKept) {
                                        activity.cacheService.setComplete(itemUri, false);
                                        listViewDirty = true;
                                    }
                                }

                                // Queued tracks start downloading when auto-download is on and the
                                // track is downloadable and not a live stream; PLAYING or
                                // STREAMING marks on tracks that are not the one now playing go
                                // back to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    // Downloading is currently on, and this track is queued.
                                    // Start it now.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isPlayingItem)) {
                                    // State is set to playing, but it's not the current audio item.
                                    // Reset the state.
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    listViewDirty = true;
                                }
                            }

                            // The playing track is marked STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped service leaves its mark unchanged.
                            if (isPlaylistPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        listViewDirty = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        listViewDirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    listViewDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Fix-up the saved status of cached audio.
                    int count = activity.playlist.size();
                    // Same cache-flag check as above, for when no service is bound.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.contains(itemUri) &&
                                    activity.cacheService.getItem(itemUri).complete) {
                                // Item is marked as cached. Keep it only if we are
                                // caching and the cached file exists.
                                boolean itemKept = saveCache && (activity.cacheService != null && itemUri != null && itemUri.length() > 0 && (new File(activity.cacheService.getPath(itemUri))).exists());
                                if (!itemKept) {
                                    activity.cacheService.setComplete(itemUri, false);
                                    listViewDirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed, as the raw AsyncTask passes results as Object.
            return new Boolean(listViewDirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or a missing list view causes no redraw.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean listViewDirty = (Boolean)result;

            // Make any needed updates to the list.
            if (!isCancelled() && listViewDirty && activity.recyclerView != null) {
                // One notifyDataSetChanged covers every record changed in the pass.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's results: a load or expansion installs the new playlist, a
     * failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The flag below is worked out before playlist is replaced: it is true when the
            // service has no playlist or holds one matching the old list, in which case the
            // service is also given the new list after the sync.
            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist has been loaded.
                boolean audioActivityPlaylistChanged = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Restore repeat and shuffle modes from preferences.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The loaded list is taken from the manager's static slot; a null result leaves
                // everything as it was.
                Playlist loadedPlaylist = Audio268464_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Restore repeat and shuffle state.
                    playlist = loadedPlaylist;
                    // Modes from preferences override those stored in the file, so the user's last
                    // choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Use the newly loaded playlist in the service.
                    syncServicePlaylist(playlist);

                    // The adapter is refreshed after the service sync, so a pending refresh sees
                    // the service's current list.
                    refreshAdapter();

                    // Reset the play and repeat icons.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the playlist to disk.
                    savePlaylistNow();

                    // Set again after syncServicePlaylist so a service that was following this
                    // activity uses the new object even when the sync returned early.
                    if (audioActivityPlaylistChanged) {
                        // Tell the music service to use this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // A paused player on this playlist starts the blinking time again.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }

            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded.
                boolean audioActivityPlaylistChanged = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // Restore repeat and shuffle modes from preferences.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Same steps as a load, without saving afterwards, since the expansion request
                // asked the service to save.
                Playlist loadedPlaylist = Audio268464_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Restore repeat and shuffle state.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Use the newly loaded playlist in the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Reset the play and repeat icons.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (audioActivityPlaylistChanged) {
                        // Tell the music service to use this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops whether or not a list was returned.
                stopRefreshAnimation();

            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved.

            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error.
                String statusText = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS");
                // statusText here is a local variable that shadows the field, so the title does
                // not change; of the statuses, only ERROR_EXPANDING has an effect.
                if (statusText != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, OFF when absent; valueOf throws if a
     * stored name is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Load mode from preferences.
        SharedPreferences settings = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // The fallbacks, playlist, then service, then OFF, are used only when no preferences
        // object was returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, SEQUENTIAL when absent, with the same fallback order as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        // Load mode from preferences.
        SharedPreferences settings = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String playlistModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, to
     * this activity's own preferences; refreshAdapter scrolls back to that row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Save the current list position to preferences.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, RecyclerView.NO_POSITION is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Save the playlist and status.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    // The player state and current track are written only when a playlist exists;
                    // the list index is always written.
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays: an expander carrying the id,
     * modes and owner class is placed in the manager's slot, the service fills it and saves it,
     * and PLAYLIST_EXPANDED or ERROR comes back.
     */
    private void expandPlaylist() {
        // The playlist is expandable. Expand it now.
        Intent svcIntent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio268464_PlaylistManager.class);

        // Pass the playlist resource to the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used in onCreate's direct build, so both paths produce a playlist with
        // one identity.
        expander.id = "Audio268464/playlist_751157_495624_268464";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built list is stored before the service starts, as the service reads it from the
        // manager.
        Audio268464_PlaylistManager.setCurrentPlaylist(expander.build());

        svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio268464_track_files);
        svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio268464_track_titles);
        svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio268464_track_descriptions);
        svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio268464_track_types);
        svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME",
                "Audio268464_playlist.json");
        svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The application context is used in the intent, so the request does not hold on to this
        // activity.
        startService(svcIntent);

        // The refresh action shows progress until the receiver stops it.
        startRefreshAnimation();
    }

    /**
     * True only when both a service and a playlist exist and the service's list matches this one;
     * most control and broadcast paths use this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = (audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist()));
        return thisPlaylist;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                // Play button.
                if (audioService != null) {
                    // Play always gives this activity's playlist to the service and plays its
                    // current index, or 0 without a list, taking over from any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Send the action to the service.
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                // Pause button.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.stop) {
                // Stop button.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (viewId == R.id.prev) {
                // Previous button.
                if (isPlayingThisPlaylist()) {
                    // Send the action to the service.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    // When the service plays this playlist it moves back itself; otherwise only
                    // the local current index moves and the rows are redrawn, with no playback
                    // started.
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Move back one position.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                // Next button.
                if (isPlayingThisPlaylist()) {
                    // Send the action to the service.
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Advance the position.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // As with previous: the local index advances as a manual step and rows are
                    // redrawn, without starting playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle/sequential button.
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                // Toggles from the stored mode, not the playlist's, so the button matches the
                // saved preference.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat button.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, each with
                // its toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Type and title below are reported to the base activity for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio268464_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu and the group id selects
     * the action; an id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                // Both play groups start the track through playTrack.
                case 14:
                case 15:
                    // Play.
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause.
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when this row is the current track of the
                        // playlist the service is playing.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop.
                    if (audioService != null && playlist != null) {
                         if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                             startService(serviceIntent);
                        }
                    }
                    break;

                case 18:
                    // Rewind to the start.
                    if (audioService != null && playlist != null) {
                        // Rewind seeks the service to 0 when this row is playing and resets the
                        // cached progress; for other rows it only resets cached progress, and only
                        // when the cache service is bound.
                        boolean refresh = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);

                            // Tell audio service and cache service to move to this position.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            // Refresh the list view contents.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 4:
                    // Share.
                    if (allowShare) {
                        // Share uses the selected row's item rather than what is playing; an empty
                        // text falls back to the app-name message.
                        String linkString = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // Use the item for the specified index.
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                linkString = buildNowPlayingText(audioItem);
                                if (linkString.length() == 0)
                                    linkString = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, linkString);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 11:
                    // Cache and play.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Cache-and-play and download need a downloadable item that is not a live
                        // stream; the third argument of download differs between the two groups.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // Without a bound cache service the request goes through a start
                                // intent with the same uri and an AUTOPLAY flag.
                                Intent svcIntent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", true);
                                startService(svcIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent svcIntent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cancel needs a bound cache service; without one nothing is sent.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Delete goes to the bound service, or through a start intent when
                                // none is bound.
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent svcIntent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                    break;

                case 6:
                    // Track info.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is kept for onPrepareDialog, which starts the matching
                            // loader when the progress dialog is shown.
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case 1:
                    // Each sound action needs the settings-write permission first, then storage
                    // permission in setSoundWithPermission.
                    if (allowRingtone) {
                        if (canWriteSettings())
                            setSoundWithPermission(PERMISSION_TO_SET_RINGTONE, index);
                        else
                            requestWriteSettings(PERMISSION_TO_SET_RINGTONE, index);
                    }
                    break;

                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_TO_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(PERMISSION_TO_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_TO_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(PERMISSION_TO_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state, and then
     * either builds the playlist from resources or asks the playlist manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio268464_activity_title);

        // The controls are a ViewStub swapped for the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Clicks for all six control views go to onClick.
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

        // The list needs R.id.recycler in the layout; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppInfo.getAppNameResId(this);

        boolean alreadyRunning = false;
        // Restores the track-info dialog data, title text, refresh-action flags and expandability
        // saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info fetch was pending or the info dialog was open.
            alreadyRunning = (pendingTrackItem != null ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is put back at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // While the manager is still loading or expanding, no new request is started; its
        // broadcast will install the playlist.
        if (!Audio268464_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if playlist is expandable/loadable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio268464_track_types,
                    R.array.Audio268464_track_files);

            // An expandable playlist goes through the manager and gets a refresh action in the
            // menu.
            if (playlistExpandable) {
                // Try to load it first.
                needRefreshAction = true;

                // Load the playlist, if available.
                // Use a 1 day cutoff for loading the file.
                if (!showingTrackInfo && !alreadyRunning) {
                    // A fresh start loads with the long age limit, while a restore of a track-info
                    // dialog passes 0.
                    loadPlaylistFile(86400000L);
                } else {
                    loadPlaylistFile(0L);
                }
            } else {
                // Playlist is not expandable. Build it from the resources
                // and update the adapter.
                Playlist.PlaylistExpander activity = new Playlist.PlaylistExpander(this);
                // A fixed playlist is built straight from the resource arrays, with the same id as
                // expandPlaylist, and shown at once.
                activity.id = "Audio268464/playlist_751157_495624_268464";
                Playlist.PlaylistExpander loadedExpander = activity.fromResources(this,
                        R.array.Audio268464_track_files,
                        R.array.Audio268464_track_titles,
                        R.array.Audio268464_track_descriptions,
                        R.array.Audio268464_track_types);
                loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedExpander.shuffleMode = loadShuffleMode();
                loadedExpander.repeatMode = loadRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a running load or expansion, expandability is still worked
            // out so the menu shows the refresh action.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio268464_track_types,
                        R.array.Audio268464_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio268464_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A content ad is loaded into the layout's ad container.
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // Rotation is read once here into lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    /**
     * A swatch color of -1 leaves the control-bar background as it is; the title color always goes
     * to applyColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColors(swatchTitleColor);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker is queried with this activity and a fixed style name.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Inflates the list menu, shows share as a toolbar action when allowed, and keeps the refresh
     * item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the basic menu.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing off the share item is removed entirely.
        if (showShareAction) {
            // This activity allows sharing. Show the button in the toolbar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Sharing is not allowed. Remove the option.
            menu.removeItem(R.id.share);
        }

        // Storing the item lets startRefreshAnimation expand it; a remembered request starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class adds its own items; false is passed as its extra flag.
        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int index = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = subMenu.findItem(index);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF and any unlisted mode check the off entry.
                int index = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;

                    default:
                        index = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(index);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved before the expansion so refreshAdapter can scroll back to
            // it.
            case R.id.refresh:
                // Display the progress icon.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                // Turn OFF shuffle.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                // Turn ON shuffle.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            // Repeat changes from the menu apply only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            // Stop is marked handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    // Stop button.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.share:
                {
                    // Share prefers what the service is playing: its now-playing text, unless
                    // empty or no_track, then the uri for a remote item; otherwise the selected
                    // playlist item; otherwise the app-name message.
                    String linkString = "";
                    if (audioService != null && audioService.hasTrack()) {
                        // Get the current track information, which may be from Shoutcast.
                        String trackTitle = audioService.getNowPlayingText();
                        // The no_track text is skipped, so a stopped player gives no title.
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                            linkString = getString(R.string.listening_to, trackTitle);
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (linkString.length() > 0)
                                linkString += " ";
                            linkString += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Get info about the currently selected track.
                        AudioItem currentItem = playlist.getCurrentItem();
                        // Used only when the service has no track and a current index is set.
                        linkString = buildNowPlayingText(currentItem);
                    }

                    // The text is never empty when sent.
                    if (linkString.length() == 0)
                        linkString = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, linkString);
                    startActivity(sendIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the two managed dialogs once each; the Activity keeps them until removeDialog, and
     * onPrepareDialog refreshes their content on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
            // can reach its children.
            case VIEW_TRACK_INFO_DIALOG_ID:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a rotation after closing does not
                // reopen it.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate progress dialog shown while track info is fetched.
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled the action.
                                if (trackInfoLoader != null) {
                                    // Cancelling stops the loader and drops the pending item; with
                                    // no loader running the dialog stays.
                                    trackInfoLoader.cancel(true);
                                    trackInfoLoader = null;
                                    pendingTrackItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, copies the stored fields into the view and hides empty sections; for
     * the progress dialog, starts the loader for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == VIEW_TRACK_INFO_DIALOG_ID) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a divider line and a text, shown together when its
                // value is non-empty and hidden with GONE otherwise; the same pattern repeats for
                // album, year, stream details and description.
                View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View line = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the last scroll position of the description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the description has
                            // a height; scrolling earlier would be limited by an unmeasured view.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Without a pending item the progress dialog is removed in a posted call.
            if (pendingTrackItem != null) {
                // Live streams are queried through HtmlFetchTask; a uri equal to lastBadHtml skips
                // the fetch and shows the dialog with empty metadata.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (isNewHtml(pendingTrackItem.uri)) {
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        HtmlFetchTask.AudioCallback listener = new Audio268464AudioCallback(this, item);

                        HtmlFetchTask fetcher = new HtmlFetchTask(listener);
                        trackInfoLoader = fetcher;
                        fetcher.execute(item.uri);
                    } else {
                        // Empty metadata is passed, so only the item's title and description
                        // appear.
                        showTrackInfo(pendingTrackItem, StreamMetadata.empty());
                    }
                } else {
                    // Track info for an audio track.
                    final AudioItem item = pendingTrackItem;
                    pendingTrackItem = item;
                    PlaylistInfoCallback listener = new Audio268464PlaylistInfoCallback(this, item);

                    // Bundled assets are read through an asset file descriptor; any other track
                    // goes through StreamTrackInfoTask with its uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask fetcher = new AssetTrackInfoTask(listener);
                        trackInfoLoader = fetcher;
                        try {
                            String filename = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is joined to the uri. Example: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            fetcher.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // On failure the pending state is dropped and the progress dialog
                            // removed in a posted call, outside this prepare callback.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            // Remove the 'getting track info' dialog.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask fetcher = new StreamTrackInfoTask(listener);
                        trackInfoLoader = fetcher;
                        fetcher.execute(item.uri);
                    }
                }
            } else {
                // Remove the 'getting track info' dialog.
                if (handler != null) {
                    // Posted rather than removed here, since this runs while the dialog is being
                    // prepared for display.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Finishes the sound request whose type is the request code, using the stored row position; a
     * denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TO_SET_RINGTONE:
                // Only the first result is read, as only one permission was asked for.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    applySound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_TO_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    applySound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_TO_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    applySound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state clears after every result, including ones passed to the base class.
        pendingRequestType = -1;
        pendingPosition = -1;
    }

    /**
     * Cancels a running track-info fetch and drops the service reference; unbinding happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            // We were getting track data. Cancel it.
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        // Cleared after the save in onSaveInstanceState, which runs before destroy.
        pendingTrackItem = null;

        // The activity is going away.
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on each pause so a new start scrolls back to it.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Saves everything onCreate restores, with the info dialog's scroll offset read live from its
     * ScrollView.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved only when one exists; onCreate then gets null for the key.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // trackInfoScrollY is not written.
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

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds the service and unregisters the three receivers that onStart registered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A fixed playlist comes from resources and is not saved.
        if (playlistExpandable) {
            if (!Audio268464_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistNow();
            }
        }

        // Cancellation makes the task's loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are checked, so a bind still in progress is also undone.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updateSeekBar looks them up again, which also ends
        // the progress polling.
        trackTitleView = null;
        seekBar = null;

        // Also clears any remembered animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For an expandable playlist, refreshes ads and continues from the manager's saved status: an
     * EXPANDED status expands again and a SAVED status reloads the file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Other statuses start no work.
            PlaylistStatus status = Audio268464_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist.
                // Use a 1 day cutoff for loading the file.
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds to the service once, registers the audio, ringtone and playlist
     * receivers and syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action; onServiceConnected then hands over the playlist.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent serviceIntent = new Intent(
                        "com.pelvovo.sholawatnissasabyanterbaru.audio.action.START",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only if none exists, and onStop nulls them, so one start
        // registers each once.
        if (audioReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listens for the ringtone service's set and error results.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listens for the playlist manager's load, failed-load, save, expand and error results.
        if (playlistReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268464.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects; with no service the bar is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }
}
