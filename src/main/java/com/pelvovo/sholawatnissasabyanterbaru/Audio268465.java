/*
 * Runs a one-playlist audio player screen with a track list, transport controls, a seek bar and a
 * track-info dialog. It binds to AudioService for playback and uses an AudioCacheService
 * connection, when one exists, for per-track cache state. Loading, expanding and saving the
 * playlist go to Audio268465_PlaylistManager as service intents, and the results come back as
 * broadcasts to PlaylistManagerReceiver. The activity's own `playlist` is compared with the
 * service's playlist through isPlayingPlaylist, and that check decides whether controls act on the
 * service or only on the local cursor. Shuffle and repeat modes are kept in shared preferences.
 * onStart binds and registers receivers, and onStop undoes both.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the transport buttons and as the list adapter's item-click and
 * context-menu listener. Context menu entries encode the action in the group id and the track
 * index in the item id. onContextItemSelected decodes both.
 */
public class Audio268465 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares it. isParentReachable uses it to ask whether
     * the parent screen can be reached under the "material" theme.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady when a body color is supplied, and used at once as the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Receivers are registered in onStart and set back to null in onStop. A null field means "not
     * registered", and this is what stops onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true when
     * the playlist is expandable, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshItem runs before the options menu exists. onCreateOptionsMenu then
     * replays the spinner once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resources need expanding by the playlist manager. When true, onCreate
     * loads the saved JSON copy, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When it is true, the next service connection or adapter refresh starts
     * track 0 and clears it again, so playback starts only once.
     */
    private boolean refreshPending;
    /**
     * Set true when the framework asks to retain a non-configuration instance, and set false again
     * in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * True while the track-info dialog (id 2) should be on screen. The dialog's OK and cancel
     * handlers clear it. onCreate passes a zero max age to loadPlaylist while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Scroll offset of the track-info description. onSaveInstanceState captures it, and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by setTrackInfo, shown by onPrepareDialog for dialog 2,
     * and carried across recreation by onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text given to setTrackTitle. The Stopped and now-playing handlers compare it with
     * R.string.no_track so they don't blank a "no track" message.
     */
    private String statusText;

    /**
     * The item whose info is being fetched for dialog 3. A non-null value at save time is stored,
     * and onCreate then sets outerResume, which makes loadPlaylist use a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * isNewHtml compares a URI against this value, and a match skips the HTML fetch for a live
     * stream. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The running info-loading task. The progress dialog's cancel handler and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoLoader loaderTask;

    /**
     * -1 means the app-name resource id has not been looked up yet. onCreate fills it once, and
     * the share actions use it as the fallback message when no track text exists.
     */
    int appIconId = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * This screen's copy of the playlist. When the service's playlist matches it, the field is
     * replaced by the service's own instance, so both sides then see the same current index and
     * state.
     */
    private Playlist playlist;

    /**
     * The view fields below are looked up lazily with findViewById. onStop clears trackTitleView
     * and seekBar so the next use looks them up again. A null trackTitleView also tells
     * updateSeekBar to set the title from the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyColorScheme in onCreate. inactiveColor is derived from
     * activeColor, so any later change to activeColor must be followed by that derivation again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private AudioCacheRequest cacheHelper;
    /**
     * Taken from the binder in playerConnection. It stays null until the first connection and is
     * cleared in onDestroy. A disconnect does not clear it.
     */
    private AudioService audioService;

    /**
     * serviceBinding marks a bindService call that has not connected yet, so onStart does not bind
     * twice. onStop unbinds when either flag is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Non-null only after cacheConnection connects. Several context-menu actions send an intent to
     * AudioCacheService instead when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Feature switches checked by the context menu, the context-item handler and the options menu.
     * The ringtone entry also requires a phone-capable device.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showContextShare = true;
    private boolean showShareAction = true;

    /**
     * Alternates on each blink tick. The time view is shown when it was true and hidden when it
     * was false, before the flag flips.
     */
    private boolean blinkOn = false;

    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes it blink
     * while playback is paused. stopBlinking forces it visible again so it never ends up hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private int lastRotation = -1;

    /**
     * Adopts the bound service, then syncs the seek bar, the blink state and the playlist between
     * the activity and the service. It finishes by redrawing the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance. It is cast to AudioService
            // because this connection is only used to bind that class.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist mediaPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives ours. The retry count
                    // and the resume request are reset so a fresh start is not treated as a retry.
                    if (mediaPlaylist == null || mediaPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                    } else {
                        // When the service already holds an equivalent playlist, its instance
                        // replaces ours and the adapter is pointed at it. This keeps the list's
                        // current-track display in step with what the service plays.
                        if (playlist.matches(mediaPlaylist)) {
                            playlist = mediaPlaylist;
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(mediaPlaylist);
                            }
                        }
                    }
                    // A refresh that arrived before the service connected starts the first track
                    // now and then clears the flag.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to load the cache index stored under this screen's own file
            // name.
            cacheService.requestCache("Audio268465_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Moves the seek bar and the elapsed time forward once a second. It reposts itself only while
     * the service reports it is playing, so a pause or stop ends the loop until updateSeekBar
     * schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {

	@Override
	public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known. The bar is still given -1, and
                    // the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Builds the share text for an item as its title, then a parenthesised list of the non-empty
     * artist, album and year fields, then the URI for remote items. The result is placed in
     * R.string.listening_to. Example: title "T", artist "A", empty album, year "Y", remote URI "u"
     * gives "T (A, Y) u". An item without a title uses its URI alone, and a null item formats an
     * empty string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String format = "";

        if (audioItem != null) {
            String stationName = audioItem.title;
            if (stationName != null && stationName.length() > 0) {
                format = stationName;
                String city = audioItem.artist;
                String region = audioItem.album;
                String country = audioItem.year;
                boolean haveCity = city != null && city.length() > 0;
                boolean haveRegion = region != null && region.length() > 0;
                boolean haveCountry = country != null && country.length() > 0;
                // The parentheses are added only when at least one of the three fields is
                // non-empty, so a bare title never shows "()".
                if (haveCity || haveRegion || haveCountry) {
                    format += " (";
                    if (haveCity) {
                        format += city;
                        if (haveRegion) {
                            format += ", " + region;
                        }
                        if (haveCountry) {
                            format += ", " + country;
                        }
                    } else if (haveRegion) {
                        format += region;
                        if (haveCountry) {
                            format += ", " + country;
                        }
                    } else if (haveCountry) {
                        format += country;
                    }
                    format += ")";
                }
                // A remote item also gets its URI, separated by one space when text already
                // exists.
                if (audioItem.isRemote()) {
                    if (format.length() > 0) {
                        format += " ";
                    }
                    format += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    format = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, format);
    }

    /**
     * pendingRequestCode 1, 2 and 3 select ringtone, notification and alarm, and -1 means nothing is
     * pending. It is stored together with pendingItemIndex so the request can be resumed after a
     * permission prompt or the write-settings screen returns.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Starts setting a track as ringtone (1), notification (2) or alarm (3) sound, which needs
     * WRITE_EXTERNAL_STORAGE. With the permission granted it applies at once and clears the
     * pending state. Otherwise it shows a rationale dialog or requests the permission directly,
     * and onRequestPermissionsResult finishes the job using pendingItemIndex.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The pending pair is stored before any prompt, so the permission result or the
        // rationale's cancel handler can resume or clear it.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The request code is the pending sound type, which is how
                                    // onRequestPermissionsResult maps the answer back to ringtone,
                                    // notification or alarm.
                                    ActivityCompat.requestPermissions(
                                            Audio268465.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio268465.this.pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    Audio268465.this.pendingRequestCode = -1;
                                    Audio268465.this.pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio268465.this.pendingRequestCode = -1;
                            Audio268465.this.pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. Any other code does nothing, and
            // the pending state is still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis. onCreate and onRestart pass 86400000 ms, which is 24 hours. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.action.LOAD",
                null, this, Audio268465_PlaylistManager.class);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME",
                "Audio268465_playlist.json");
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for an item. When stats hold a song title, the item title and the
     * song title are joined by two line separators, for example "Station", blank line, "Song".
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata stats) {
        // StreamMetadata.empty() is compared by reference, so only that shared instance counts as "no
        // stats".
        if (stats != null && stats != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + stats.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status picks the online label, otherwise the offline label. It is
            // followed by current and unique listeners, peak, max and bitrate, one per line.
            trackInfoShoutcast = (stats.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator + getString(R.string.metadata_max_listeners, stats.maxListeners) + separator + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a fetch and shows its result. The work is posted to the UI handler so fetch callbacks
     * can call it from any thread. The progress dialog 3 is removed before the info dialog 2 is
     * shown, and the scroll position is reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata stats) {
        loaderTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
     * other mode restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, redraws the
     * indicator, saves the mode and shows the optional toast. Choosing SHUFFLE reorders the local
     * playlist right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist mediaPlaylist = null;
        if (audioService != null) {
            mediaPlaylist = audioService.getPlaylist();
        }
        if (mediaPlaylist != null) {
            mediaPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one. When both fields hold the same instance, it has just been shuffled above
                // and is left alone.
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !mediaPlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    mediaPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is saved by enum name under PLAYLIST_MODE, where getShuffleMode and
        // expandPlaylist read it back. commit writes synchronously before the toast appears.
        SharedPreferences settings = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint. ALL_TRACKS uses the plain icon with the
     * active tint. ONE_TRACK switches to the repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, then updates the indicator,
     * saves the mode under REPEAT_MODE and shows the optional toast. With neither object present,
     * only the indicator and the stored preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant in
     * `which`. A back press or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when force is true and the
     * service is playing this screen's playlist. Example: force true while the service plays
     * another playlist still shows play.
     */
    private void updatePlayButtons(boolean force) {
        boolean playing = force && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the URI is non-empty and a file exists at the
     * path the cache service assigns to that URI.
     */
    private boolean hasCacheFile(String uri) {
        boolean cached = false;
        if (cacheService != null && uri != null && uri.length() > 0) {
            String path = cacheService.getPath(uri);
            File cacheFile = new File(path);
            if (cacheFile.exists()) {
                cached = true;
            }
        }
        return cached;
    }

    /**
     * False for a null URI and for the URI last recorded in lastBadHtml. Any other value counts as
     * new and allows an HTML fetch.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Saves the pending sound request and asks the user to grant the write-settings permission. OK
     * opens the system settings screen for this package with request code 50, and onActivityResult
     * resumes from there. Cancel clears the pending state.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelvovo.sholawatnissasabyanterbaru"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio268465.this.pendingRequestCode = -1;
                                Audio268465.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio268465.this.pendingRequestCode = -1;
                        Audio268465.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. Callers assign
     * `playlist` before calling, so the order check compares the service's playlist with the new
     * one. A service playlist with a different order that doesn't match the new one is left in
     * place, and the method returns. When they match, the current index is carried over, the
     * player state is copied, and the new playlist is installed.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist mediaPlaylist = audioService.getPlaylist();
            if (mediaPlaylist != null) {
                Playlist.sync();
                if (!mediaPlaylist.hasSameOrder((Object) playlist)) {
                    if (mediaPlaylist.matches(newPlaylist)) {
                        int index = mediaPlaylist.getCurrentIndex();
                        // The service's index is trusted only when it points at the item the
                        // service is actually playing. Otherwise the new playlist is searched by
                        // item and then by URI. Example: service index -1, current item b, new
                        // list [c, a, b] gives index 2.
                        if (index == -1 || !AudioItem.areSame(mediaPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index that is -1 or out of range leaves the new playlist's own
                        // current index unchanged.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null and empty messages. The shared Toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sends the item at pos to SetRingtoneService as the given RingtoneManager type, together with
     * the playlist folder. Each precondition has its own long toast: external storage mounted, a
     * playlist present, a valid index, an item that is not a live stream, and a phone-capable
     * device for the ringtone type.
     */
    private void setAsSound(int pos, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the control colors. -1 means the active color comes from the primary text color of the
     * toolbar theme, and if that theme can't be found the previous active color stays. The
     * inactive color is the theme's secondary color derived from the active one, or the active
     * color itself when no theme exists. Transport buttons and labels get the active color, and
     * both mode indicators start with the inactive one.
     */
    private void applyColorScheme(int colorValue) {
        if (colorValue == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            activeColor = colorValue;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(activeColor);
        }

        TextView timeLabel = (TextView)findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeColor);
        }
    }

    /**
     * Makes `index` current and starts it. The list adapter must have an item there, and the
     * service must already be bound, or nothing is played. Clearing trackTitleView makes the next
     * updateSeekBar set the title from the service. A missing binding is requested here, and the
     * seek bar is otherwise refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter exists only after refreshAdapter has run. Before that no item is found, and
        // the call only moves the playlist cursor.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumeRequested(false);

                // The play intent carries the service's own play action and class, so it reaches
                // the service instance this screen is bound to.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event", the type string in lower case plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name for a RingtoneManager type. Any other type throws
     * IllegalArgumentException, so callers must pass only the ringtone, notification or alarm
     * type.
     */
    private String getTypeName(int type) {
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
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Records the text in statusText even when the title view can't be found, so it can be saved
     * and compared later.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Starts a fresh expansion of the track resources. An empty playlist carrying the id, the
     * saved modes and this class's name is registered with the manager first. The intent then
     * names the resource arrays and asks for the result to be saved as JSON. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio268465_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio268465/playlist_751157_495624_268465";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist pendingPlaylist = expander.build();
        Audio268465_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268465_track_files);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268465_track_titles);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268465_track_descriptions);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268465_track_types);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", "Audio268465_playlist.json");
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. Then it scrolls
     * to the position saved by saveListIndex, which defaults to 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio268465));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int firstPosition = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstPosition);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist. In every case the flag is cleared so this happens once.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isInSync = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !isInSync) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf needs the stored string to be an exact
     * constant name, and setRepeatMode writes it that way.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf needs an exact constant name, and
     * setShuffleMode stores it that way.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, or 0 when none is fully visible (-1), in this activity's
     * own preferences. It also saves the playlist's player state and current track. These
     * preferences are separate from the shared file that holds the modes.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * The central check for whether the service's playlist matches this screen's. It is false
     * while the service is unbound or no playlist exists.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Before API 23 the permission is granted at install time, so only newer systems need the
     * runtime check.
     */
    private boolean canWriteSettings() {
         if (Build.VERSION.SDK_INT >= 23) {
             return Settings.System.canWrite(this);
         }
         return true;
    }

    /**
     * Acts only once the time view has been found. It forces the view visible so stopping in the
     * middle of a blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony, and only such a device is refused a
     * ringtone. A missing TelephonyManager counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows its progress. Before the menu exists, the
     * request is only remembered for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a later menu creation won't restart the spinner.
     */
    void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets the bar to 0 and the elapsed time to 0:00. It does not touch the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call and enables it only while the service plays this
     * playlist. With a track loaded it sets max, position, times and the title if needed, and
     * starts the once-a-second updater while playing. It then installs the drag listener and syncs
     * the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached title view was
                    // cleared. This happens after playTrackAt or onStop.
                    if (trackTitleView == null ) {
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
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the updater or
                        // broadcasts also reach this listener and must not seek. A drag still
                        // updates the time label when the playlist is not the one playing.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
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

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static slot before the SAVE intent is
     * sent, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.action.SAVE",
                null, this, Audio268465_PlaylistManager.class);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", "Audio268465_playlist.json");
        Audio268465_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes, such as a position that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track context menu. The group id names the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The item id carries the track index for
     * onContextItemSelected. The info entry is added only when the item exists, and the ringtone
     * entry only on phone-capable devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneDevice()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showContextShare) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio268465_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
     * permission is now granted, the saved request continues with the storage-permission step.
     * Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(this.pendingRequestCode, pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons. Play hands this playlist to the service and starts its current
     * index, or 0 without a playlist. Pause and stop go straight to the service. Prev and next
     * command the service only while it plays this playlist, and otherwise move the local cursor
     * and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Player type 0 is the same value onStart uses when it binds.
                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // indicator's look.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and -1 marks an entry that
     * belongs to the base class. Ids 11 to 19 are handled here as well, though
     * onCreateItemContextMenu in this class adds none of them. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting a sound takes two steps. On API 23 and later the write-settings grant
                // comes first, then setSoundWithPermission handles the storage permission.
                case 1: // ringtone
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (showNotificationMenu) {
                       if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (showContextShare) {
                        // Uses the item's now-playing text, or the app name when that text is
                        // empty. The share intent is sent only when the item was found.
                        String message = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                message = getNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appIconId);
                                    message = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14: // play
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Showing dialog 3 makes onPrepareDialog start the fetch for trackInfoItem, and
                // the result later replaces it with dialog 2.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isStream = audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Cancelling a download needs a connected cache service. Without one the entry
                // does nothing.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes through the connected cache service, or sends a DELETE intent to
                // AudioCacheService with the URI when the service is not connected.
                case 19: // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Only downloadable items that are not live streams are downloaded. AUTOPLAY false
                // keeps playback unchanged.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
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
                // Same as download, but with autoplay requested, so the item can start once it is
                // fetched.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // The current track of a matching playlist is seeked to 0 and its cached progress
                // zeroed. Any other track only has its cached progress zeroed, which needs the
                // cache service. The list redraws only when something changed.
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            isCurrent = playlist.isCurrentIndex(index);
                        }
                        boolean changed;
                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stop and pause (group 16) apply only to the track the service is currently
                // playing from this playlist. Any other row does nothing.
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setResumeRequested(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                        	audioService.retryCount = 0;
                        	audioService.setResumeRequested(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the controls and wires the buttons and the list before it restores state. Then it
     * decides where the playlist comes from: the manager, the raw resources, or an operation
     * already in progress. Colors are applied last, once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio268465_activity_title);

        boolean outerResume = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id it has in its own layout, instead of
            // giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconId == -1) {
            appIconId = AppInfo.getAppNameResId(this);
        }

        // Restores the dialog and status fields saved by onSaveInstanceState, using the same keys.
        // A saved trackInfoItem means a fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                outerResume = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is idle, expandable playlists are loaded from the saved JSON. The max
        // age is 24 hours, or 0 when a track-info dialog was showing or being fetched.
        // Non-expandable playlists are built right away from the resource arrays and shown.
        if (!Audio268465_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio268465_track_types, R.array.Audio268465_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !outerResume ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio268465/playlist_751157_495624_268465";
                expander = expander.fromResources(this,
                        R.array.Audio268465_track_files,
                        R.array.Audio268465_track_titles,
                        R.array.Audio268465_track_descriptions,
                        R.array.Audio268465_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so no new request is sent. Its broadcast will deliver
            // the playlist. On a fresh start the flags are recomputed, and a running expansion
            // gets the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio268465_track_types, R.array.Audio268465_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio268465_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme-derived colors first. onToolbarSwatchReady may replace them later.
        applyColorScheme(-1);
    }

    /**
     * Dialog 2 is the track-info view. Its inflated layout is kept in trackInfoView so
     * onPrepareDialog can fill it, and closing it clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts a running loader and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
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
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Shows share as an action icon when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a deferred spinner request is replayed now that the item can
     * be found. Otherwise the item is removed and refreshMenuItem cleared, so show and hide calls
     * do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running info task and drops the service reference. The binding itself was
     * already undone in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * A false result passes the item on to super. The shuffle items always pass on after changing
     * the mode, and the repeat items pass on only when no playlist exists. Refresh saves the
     * scroll position before expanding, so the rebuilt list can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String message = "";
                // The service text is used unless it equals the no-track string, and a remote
                // item's URI is appended. Without a loaded service track, the local current item
                // is described instead. An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0) {
                        if (!currentTrack.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, currentTrack);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (message.length() > 0) {
                               message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            message = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, appIconId);
                    message = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position every time the screen loses focus, so refreshAdapter can
        // restore it.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 and starts the fetch behind dialog 3. Each optional field's heading, divider
     * and text are shown together when non-empty and hidden together otherwise. The description
     * scroll is restored in a posted runnable so it runs after layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView field = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (field != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            field.setText(trackInfoTitle);
                        } else {
                            field.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    field = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    field = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    field = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    field = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    field = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (field != null) {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);
                            // The scroll offset is restored only when a description is present,
                            // because the description is the scrollable content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (field != null) {
                            field.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is fetched as HTML unless its URI matches lastBadHtml, in which
                // case the dialog shows at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlFetchTask.AudioCallback callbacks = new AudioItemCallback(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(callbacks);
                        loaderTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    PlaylistInfoCallback callbacks = new PlaylistInfoListener(this, item);
                    // An asset is opened as a file descriptor from the playlist folder when one is
                    // set. Example: folder "audio" and URI "a.mp3" open "audio/a.mp3". Any other
                    // item is read by URI with StreamTrackInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
                        loaderTask = task;
                        try {
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            task.execute(getAssets().openFd(file));
                        } catch (IOException e) {
                            e.printStackTrace();
                            loaderTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callbacks);
                        loaderTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem =  subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem =  subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types chosen in setSoundWithPermission, and the track
     * comes from pendingItemIndex. A denial only clears the pending state. Every result clears the
     * pending pair, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Expandable playlists are re-synced when the screen returns. An EXPANDED status re-expands,
     * and a SAVED status reloads the saved copy with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio268465_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
        // Marks that the instance is being retained for a configuration change. onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the dialog is showing. Otherwise the key is missing
     * and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
     }

    /**
     * Binds to AudioService unless a binding exists or is pending. Registers receivers for
     * playback, ringtone-setting and playlist-manager broadcasts, each only once. Then syncs the
     * seek bar with whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
     }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * cancels the cache sync, unbinds, unregisters every receiver and drops cached views, so
     * onStart can repeat all of it cleanly.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio268465_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding is undone whether it completed or is still pending.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        hideRefreshItem();
    }

    /**
     * A bodyColor of -1 means none was found, so the controls keep their background. The title
     * color goes to applyColorScheme, where -1 again means "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one, gets
     * the saved modes, is merged into the service and shown. A missing saved copy triggers a fresh
     * expansion. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean resumeMedia = false;
                if (audioService != null) {
                    // resumeMedia is decided against the old local playlist, before it is
                    // replaced. The service receives the new one only if it had no playlist or was
                    // playing the old one.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        resumeMedia = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio268465_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    refreshIndicators();
                    // A loaded playlist is saved again after merging, so the stored copy carries
                    // the current modes and index.
                    savePlaylist();
                    if (resumeMedia) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, for example because it is missing or older than the
                // max age, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resumeMedia = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        resumeMedia = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingPlaylist = Audio268465_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    refreshIndicators();
                    if (resumeMedia) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to return.
                hideRefreshItem();
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268465.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must be an exact PlaylistStatus name. Only ERROR_EXPANDING
                    // has an effect, which is to stop the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts and performs no action for
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls, but only while the service is playing this
     * screen's playlist. Broadcasts about another playlist are ignored completely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.STATE");
                    intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                    // The state extra must be an exact PlayerState name. Preparing and Stopped
                    // reset the progress, Playing restarts the seek-bar updates, and Paused starts
                    // the blinking time.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            // On stop, the title is blanked unless it already shows the no-track
                            // text, so that message stays visible.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the list so the rows show the new playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Non-empty text arriving while the
                    // service is stopped is blanked unless the title already reads no-track.
                    // Example: stopped, title "X", text "Y" gives an empty title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlayerState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR".equals(action)) {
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
     * Reconciles cache entries with files on disk and with the service's playback state on a
     * background thread. It returns whether any entry changed, and onPostExecute uses that to
     * redraw the list. It reads the owning activity's playlist and services through the `activity`
     * field, and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio268465 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            CacheItem.CacheState status;
            boolean playing = false, changed = false, autoDownload, cacheEnabled;
            if (activity.playlist != null && activity.cacheService != null)
            {
                cacheEnabled = CacheSettings.isCacheEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real item.
                    AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean current = audioItem.isSameTrack(currentItem);
                            boolean cached = activity.cacheService.contains(uri);
                            if (cached)
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A complete entry whose file is gone, or whose caching is
                                // disabled, is marked incomplete.
                                boolean canBePlayed = item.complete;
                                if (canBePlayed)
                                {
                                    boolean hasCacheFile = (cacheEnabled && activity.hasCacheFile(uri));
                                    if (!hasCacheFile)
                                    {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                status = item.state;
                                // With auto-download on, queued downloadable tracks that are not
                                // live streams are started without autoplay.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING status left on a track that is not
                                    // the service's current one is reset to STOPPED.
                                    if (!playing || !current)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it unchanged.
                            if (playing && current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the file-existence check runs. Playback
                    // statuses are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean cached = activity.cacheService.contains(uri);
                            if (cached)
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                boolean canBePlayed = item.complete;
                                if (canBePlayed)
                                {
                                    boolean hasCacheFile = (cacheEnabled && activity.hasCacheFile(uri));
                                    if (!hasCacheFile)
                                    {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list redraws only when the task was not cancelled, something changed, and the
            // list still exists.
            boolean refresh = (Boolean)result;
            if (!isCancelled() && refresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
