/*
 * Plays a fixed set of audio tracks through a bound AudioService and shows them as a list with
 * play, pause, previous, next, seek, shuffle and repeat controls. onStart binds the service and
 * registers receivers for player, ringtone and playlist broadcasts; onStop saves an expandable
 * playlist, unbinds and unregisters them. The playlist is built straight from resource arrays or,
 * when expandable, obtained from Audio268456_PlaylistManager, which answers load and expand
 * requests with broadcasts that replace the playlist field and pass it to the service. Shuffle and
 * repeat modes live in shared preferences. A long press on a row offers sound setting behind
 * permission dialogs, sharing, and a track info dialog filled by background loaders.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio268456 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy. Almost every
     * control checks it for null, because play, pause, stop, seek and playlist hand-over all go
     * through the service object once it is bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheServiceConnection. While it is null, the download and delete context
     * actions fall back to starting AudioCacheService with an explicit intent instead of calling
     * it directly, and CacheSyncTask does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache sync; onStop cancels it and drops the reference so a stopped screen gets no
     * late list redraws.
     */
    private CacheSyncTask cacheTask;
    /**
     * Layout inflated once for dialog 2. onPrepareDialog fills its rows before each showing and
     * onSaveInstanceState reads its scroll position, so both need this same view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across recreation and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for the info dialog; setTrackInfo writes them,
     * onPrepareDialog reads them, and the bundle carries them across recreation so the dialog can
     * be rebuilt without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While it is non-null it is written to the bundle under
     * GettingTrackInfo, and onCreate then treats the info dialog as being restored even if it was
     * not yet visible.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoLoader infoTask;
    /**
     * Uri that isNewTrackInfo compares against: a live stream with this exact uri skips the HTML
     * fetch and shows empty metadata. Declared volatile, so a write from another thread is seen by
     * main-thread reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. Only then is the
     * playlist loaded from its file, reloaded or re-expanded in onRestart, and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Read once the service connects and when the adapter is refreshed; when true, track 0 is
     * started and the flag cleared. onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs or when the menu
     * has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can expand
     * the refresh action once it has been found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set when the playlist is expandable and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. It survives recreation,
     * and while true onCreate loads the playlist with a zero age instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. The service may hold a different object; matches() decides whether
     * both describe the same list, and isPlayingCurrentPlaylist builds on that test.
     */
    private Playlist playlist;
    private AudioCacheRequest cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId; it is passed to AppInfo.getAppName
     * when building the default share text.
     */
    int themeStyle = -1;
    /**
     * The pending pair is the request code (1 ringtone, 2 notification, 3 alarm) and the row
     * index, kept while the user passes through dialogs, system settings or the permission prompt;
     * -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Active tint for controls; applyControlColors replaces it from the toolbar theme or the
     * swatch colour, and secondaryColor is derived from it for inactive mode indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceStarting marks a bind request not yet
     * answered, so onStart does not bind twice and onStop still unbinds a pending connection.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each menu flag gates both adding its context menu entry and acting on the chosen entry in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the time-label blink: when true the next run makes the label visible, when false
     * invisible, and each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then or if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Links the activity to AudioService. On connection it refreshes the controls and reconciles
     * this screen's playlist with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the service;
            // any other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now that the service can be queried, the seek bar, title, time labels and play/pause
            // buttons are brought up to date.
            updateSeekBar();
            syncProgress();
            // For a paused player stopBlinking is called, which starts the blink controller, so
            // the time label flashes while playback is paused.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                stopBlinking();
            }
            // Reconciliation: if the service already has a non-empty playlist that matches this
            // one, the activity adopts the service's object so both share index and state. If the
            // service list is null or empty, it receives this screen's list. A non-empty list that
            // does not match is left alone, so playback from elsewhere continues.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // retryCount is reset each time a playlist is handed to or adopted from
                        // the service, here and in every other hand-over.
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(updateCacheStatus());
                        updateCacheStatus();
                        // The adapter is pointed at the service's object so row states follow the
                        // playlist the service updates.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(updateCacheStatus());
                }
                updateCacheStatus();
                // A refresh requested before the service existed starts the first track now, then
                // the request is cleared.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators read the saved preferences first, so they show the stored modes even
            // before a playlist has loaded.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy, so other code
            // may still call it.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and asks it to use this screen's own cache file,
     * Audio268456_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio268456_cache.dat");
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Without a cache service there is nothing to listen to, so the cache request listener
            // is dropped too.
            cacheListener = null;
            updateCacheStatus();
        }
    };

    // Toggles the current time label to make it blink.
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        // Runs on each blink tick; it does nothing until setCurrentTimeText or startBlinking has
        // looked up the label.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // INVISIBLE, unlike GONE, keeps the label's space so the controls do not shift
                // while it blinks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing. Each run reschedules itself on the seek bar
     * only if the service is still playing, so the loop ends by itself on pause or stop;
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the bar receives -1 and the label
                    // reads 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reschedules only while playing, one second later on the seek bar's own
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    syncProgress();
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then artist, album and year inside parentheses
     * joined by ", ", then the uri for remote items, all wrapped in the listening_to string.
     * Example: title "A", artist "B", year "1999" gives "A (B, 1999)". With no title the uri alone
     * is used; with neither, or a null item, the text is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; missing parts are skipped without leaving stray commas, so album "C"
                // alone gives "A (C)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Remote items also get their uri after a space, so a listener can open the
                // stream; this suffix only applies in the titled branch.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // Without a title the uri stands in and no parenthesised details are added.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Even an empty text goes through the listening_to format, so callers receive the format
        // applied to an empty string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Ensures WRITE_EXTERNAL_STORAGE before a sound is set. The request code and row are recorded
     * first so a later answer can be matched; if the permission is already granted the sound is
     * set at once, otherwise a rationale dialog or the system prompt follows and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestType = requestCode;
        this.pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app's own confirm dialog comes first;
            // only OK forwards to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Every answer other than positive clears the pending request so a later
                        // grant does not act on a stale track.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio268456.this.pendingRequestType = -1;
                                Audio268456.this.pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The saved request type doubles as the permission request code,
                                // which is how onRequestPermissionsResult later knows which sound
                                // type to set.
                                ActivityCompat.requestPermissions(Audio268456.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio268456.this.pendingRequestType);
                                break;
                            default:
                                Audio268456.this.pendingRequestType = -1;
                                Audio268456.this.pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio268456.this.pendingRequestType = -1;
                        Audio268456.this.pendingRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to sound types as 1 to 1 (ringtone), 2 to 2 (notification) and 3
            // to 4 (alarm), the same types getTypeLabel accepts; any other code sets nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // Cleared only in the granted branch; the other branches keep the pending values for
            // the dialog or system answer to use.
            this.pendingRequestType = -1;
            this.pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio268456_playlist.json, passing maxAgeMillis
     * under the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.action.LOAD",
                null, this, Audio268456_PlaylistManager.class);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME",
                "Audio268456_playlist.json");
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields from the item and optional stream metadata. With metadata, the
     * title gets the current song appended after a blank line, and the stream block lists status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are blanked in every case, so the dialog hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // An identity comparison: only the very object StreamMetadata.empty() returns counts as no
        // metadata, besides null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // An empty song title leaves the plain item title, with no trailing blank lines.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + property + property + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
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
     * Finishes an info request: loader state is cleared at once, then on the main thread the
     * progress dialog 3 is discarded and the info dialog 2 shown with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so a later showDialog(3)
                    // builds a fresh one through onCreateDialog.
                    Audio268456.this.removeDialog(3);
                    setTrackInfo(audioItem, metadata);
                    // A new track's info always opens at the top, unlike a restored dialog, which
                    // keeps its saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio268456.this.showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: primary colour for SHUFFLE, secondary for SEQUENTIAL and any other
     * mode. The SHUFFLE branch keeps the drawable already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator, saves the mode under PLAYLIST_MODE and toasts a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching shuffle on reorders the local playlist at once; switching it off only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no local list or hasSameOrder says
            // it differs from the local one, so a list shared with the service is not reshuffled
            // right after the local shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // This preferences file is the one getShuffleMode and getRepeatMode read; commit writes it
        // synchronously, so the next read sees the new mode.
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks icon and tint from the repeat mode: the repeat-one icon for ONE_TRACK, the plain
     * repeat icon otherwise; primary tint when repeat is on, secondary when off or unknown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, updates the icon, stores it
     * under REPEAT_MODE and toasts a non-empty message; the same steps setShuffleMode takes for
     * shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause in place of play only when playing is true and the service holds this screen's
     * playlist. Both buttons are looked up once and cached; a missing button is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean syncNowPlaying() {
        return true;
    }

    /**
     * True only with a cache service, a non-empty uri and an existing file at the path the service
     * gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog then shows empty metadata
     * instead of fetching.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system page for this
     * package with request code 50. onActivityResult picks up from there; Cancel or back clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestType = requestCode;
        this.pendingRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio268456.this.pendingRequestType = -1;
                        Audio268456.this.pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package scheme points the settings page at this app's own entry.
                        intent.setData(Uri.parse("package:com.pelvovo.sholawatnissasabyanterbaru"));
                        Audio268456.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio268456.this.pendingRequestType = -1;
                        Audio268456.this.pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio268456.this.pendingRequestType = -1;
                Audio268456.this.pendingRequestTrack = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded list to the service while trying to keep the service on the track
        // it is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service's list already has the local order, the new list is sent
                // unchanged. Otherwise the service must hold a list that matches the new one, or
                // nothing is sent and the service keeps playing its own.
                if (!current.hasSameOrder(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Finds the playing track in the new list: the service list's current index if
                    // its item is the one the service reports, else a search of the new list by
                    // item and then by uri. Example: the service is on index 3 but reports another
                    // item found at 5 in the new list, so 5 becomes current. If nothing is found
                    // the index is -1 and the new list's own index stays.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the player state over so the new list and its rows reflect ongoing
                // playback.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for a service with no list, after index carry-over, or when orders already
            // agree.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reuses a single Toast so rapid messages replace each other instead of queueing up.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private static boolean syncProgress() {
        return false;
    }

    /**
     * -1 means no colour was supplied: primary then comes from the toolbar theme's primary text
     * colour, or keeps its current value when no toolbar theme is set. Secondary starts equal to
     * primary and is derived from the theme when one exists. Play, pause, previous, next, title
     * and time labels get primary; shuffle and repeat get secondary until the mode indicators
     * retint them.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            this.primaryColor = color;
        }
        secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), this.primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream, and for a phone ringtone a telephony-capable device; then hands the item, the
     * playlist folder and the type to SetRingtoneService. Each failed check shows a long toast
     * naming the reason.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and caches it; onStop does not clear this one.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean syncNowPlayingText() {
        return true;
    }

    /**
     * Starts the track at index. The local playlist's current index moves first, then, if the
     * adapter has an item there and the service is known, the list goes to the service with a play
     * intent carrying the index. Without a service nothing is sent, though the index has moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // An explicit play is a fresh start, not a resume.
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar fetch the view again and set the
            // now-playing title.
            titleView = null;
            // When not bound, the same intent is used to bind; onServiceConnected then refreshes
            // the seek bar.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static boolean updateCacheStatus() {
        return false;
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass only
     * those.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText keeps the last title so it can be saved in the bundle and compared with no_track
     * by the service receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to Audio268456_playlist.json afterwards. A template playlist carrying the saved modes is set
     * as the manager's current playlist first, then the service starts and the refresh spinner
     * appears; a PLAYLIST_EXPANDED or ERROR broadcast ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio268456_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio268456/playlist_751157_495624_268456";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio268456_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio268456_track_files);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio268456_track_titles);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio268456_track_descriptions);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio268456_track_types);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME",
                "Audio268456_playlist.json");
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and later only swaps in the current playlist, then scrolls
     * to the row saved by saveListState, 0 if none was saved.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio268456));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 only when the service is stopped, or paused on a
            // different playlist; a playing service is never interrupted. The flag is cleared
            // either way.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * The saved preference wins, defaulting to OFF; valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The playlist, service and OFF fallbacks are reached only
     * if no preferences object was returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
     * Same lookup order as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible and the layout manager
     * reports -1, plus the playlist's player state and current index, in this activity's own
     * preferences file.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * The central test for acting on the service: true only when the service exists and holds a
     * list that matches this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the blink and leaves the time label visible; the service receiver calls it when
     * playback prepares, plays or stops.
     */
    private void startBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device without a phone radio, such as a Wi-Fi-only tablet.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action's view, or, before the menu exists, sets progressWhenReady so
     * onCreateOptionsMenu does it later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and drops any deferred request, so a later menu
     * build does not show the spinner again.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Returns the bar and label to zero, looking the bar up if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-reads the seek bar each time, since onStop clears it. When the service plays this
     * screen's list, it enables the bar, sets maximum, position, time labels and possibly the
     * title, starts the one-second updater while playing, installs a listener that seeks on user
     * drags and updates the play/pause buttons. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only set when titleView was cleared, as after playTrack or
                    // onStop, so receiver updates are not overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, as for some streams; the total label then
                    // reads 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false, so the
                        // updater's own updates never cause a seek.
                        if (fromUser && audioService != null) {
                            // A seek is sent only for this screen's playlist; the label still
                            // follows the thumb.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot and asks the manager to write the
     * file; the PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.action.SAVE",
                null, this, Audio268456_PlaylistManager.class);
        intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME",
                "Audio268456_playlist.json");
        Audio268456_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink controller; called when playback is paused.
     */
    private void stopBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, which mean no row, are ignored; any other tap starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info needs a real item; the other entries need only a valid index.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when enabled and the device has telephony, matching
            // the check in startSetRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio268456_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings page, request code 50. If access is now granted and a request
     * is still pending, the flow continues with the storage permission; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands the screen's list to the service and
     * plays its current index, 0 with no list; pause and stop go to the service. Previous and next
     * go through the service only when it plays this list, otherwise they move the local index and
     * redraw rows.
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
                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
                // each way.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row position. An item id of -1 or an
     * unknown group goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // The sound entries take up to two permission steps: write-settings access when
                // missing, then storage; both keep the pending type and row.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                // Shares the row's text through ACTION_SEND as plain text, or toasts when there is
                // no playlist or item.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlayingText = getNowPlayingText(item);
                                // Falls back to listening_to with the app name when the text is
                                // empty.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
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
                // Remembers the item and opens the progress dialog; onPrepareDialog starts the
                // matching loader.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a downloadable, non-live track and plays it afterwards: through the
                // bound cache service when present, otherwise via a DOWNLOAD intent with AUTOPLAY
                // true.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", item.uri);
                                intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but with AUTOPLAY false, so the track is only cached.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only on the row that is the service's current track
                // in this list.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart: for the playing row the service seeks to 0; with a cache service the
                // stored progress for the row's uri becomes 0 too. Rows are redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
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
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the controls stub, wires the buttons and list, restores track info and menu state
     * from the bundle, then obtains the playlist: from the manager's saved file when expandable,
     * else built directly from the resource arrays. Colours are applied last, once the controls
     * exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio268456_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the ID from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeStyle == -1) {
            themeStyle = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // These keys mirror the ones onSaveInstanceState writes; LastBad7Html must be spelled
            // the same in both places.
            boolean showing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch in flight counts as restoring track info even if the dialog was not yet
            // visible.
            restoringTrackInfo = pendingTrackItem != null ? true : showing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // While the manager is loading or expanding, its result arrives through the playlist
        // receiver, so only the flags and progress are refreshed.
        if (!Audio268456_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable means the track arrays need the manager; such a list is loaded or
            // expanded asynchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio268456_track_types,
                    R.array.Audio268456_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the info dialog is shown or being restored the max age is 0, otherwise
                // 86400000 ms, that is 24 hours.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays with the
                // saved modes, so it shows at once without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio268456/playlist_751157_495624_268456";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio268456_track_files,
                        R.array.Audio268456_track_titles,
                        R.array.Audio268456_track_descriptions,
                        R.array.Audio268456_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without a bundle the flags are recomputed; with one they were restored above.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio268456_track_types,
                        R.array.Audio268456_track_files);
            }
            // An expansion still running from before gets its spinner back.
            if (Audio268456_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColors to take the colour from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Builds managed dialogs: 2 is the track info dialog around trackInfoView, 3 an indeterminate
     * progress dialog. Closing 2 clears showingTrackInfo; cancelling 3 stops a running loader and
     * discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            Audio268456.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Removes share and refresh when they are not wanted; a deferred spinner request is replayed
     * now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info loader and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Repeat items need a playlist and report false without one. The shuffle items apply the mode
     * but report false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position, then re-expands the playlist from resources.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text, unless it is no_track, plus the uri of a
            // remote current item; otherwise the playlist's current item; the app name when both
            // give nothing.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For dialog 2 it fills the title and shows each of the artist,
     * album, year, stream and description rows, with heading and divider, only when its text is
     * non-empty. For dialog 3 it starts the loader for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text height is
                        // known; it only happens when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio268456.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams have their page fetched as HTML unless the uri equals lastBadHtml, in
            // which case empty metadata is shown at once. Asset tracks are read through an asset
            // file descriptor, other tracks by uri.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        HtmlFetchTask.AudioCallback htmlListener = new Audio268456AudioCallback(this, audioItem);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlListener);
                        this.infoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    PlaylistInfoCallback fileListener = new Audio268456PlaylistInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetLoader = new AssetTrackInfoTask(fileListener);
                        this.infoTask = assetLoader;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, so folder "a" and uri "b.mp3" give "a/b.mp3"; otherwise the
                            // uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio268456.this.removeDialog(3);
                                        Toast.makeText(Audio268456.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamLoader = new StreamTrackInfoTask(fileListener);
                        this.infoTask = streamLoader;
                        streamLoader.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio268456.this.removeDialog(3);
                        Toast.makeText(Audio268456.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu item matching the saved shuffle and repeat
     * modes; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedShuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage request: on grant the sound is set for pendingRequestTrack, with codes
     * mapped 1 to 1, 2 to 2 and 3 to 4. An empty result array counts as a denial. Pending state is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Back from the background with an expandable list, repeats what the manager last reached: an
     * expansion if EXPANDED, a 24-hour load if SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio268456_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll is captured only while the info dialog is showing; otherwise
     * TrackInfoScrollY is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service unless a bind is pending or done, then registers the player, ringtone and
     * playlist receivers, each guarded by its null check so it is registered once per start. The
     * seek bar is refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels cache work, unbinds (also a pending bind), unregisters all receivers and forgets
     * views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio268456_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar as is; the control colour goes to
     * applyControlColors, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles the manager's answers. LOADED and EXPANDED replace the playlist with the manager's
     * current one, reapply the saved modes, sync it to the service and refresh the list;
     * NOT_LOADED falls back to expansion; ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when a service exists and holds no list or one
                // matching the previous local list; the test runs before playlist is replaced. A
                // service playing another list is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio268456_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Loading also rewrites the file, so the applied modes are saved with it.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    syncNowPlaying();
                    updateSeekBar();
                    syncProgress();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        stopBlinking();
                    }
                    updateCacheStatus();
                }
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio268456_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateCacheStatus();
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if (!"com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
            updateCacheStatus();
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's list. State changes update
     * title, buttons, blink and seek bar, then redraw rows; position changes move the bar; text
     * changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.STATE");
                    intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the new title and pause button and resets the bar to
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped clears the title unless it is already no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            syncNowPlaying();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        syncProgress();
                    }
                } else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    syncNowPlayingText();
                    String playText = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.NOW_PLAYING_TEXT");
                    if (playText != null && playText.length() != 0) {
                        // While the player is stopped and the title is not no_track, the new text
                        // is replaced by an empty title.
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playText = "";
                        }
                    } else {
                        // Empty or missing text shows no_track.
                        playText = getString(R.string.no_track);
                    }
                    setTrackTitle(playText);
                } else if (!"com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED".equals(action)
                        && "com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio268456 activity;

        /**
         * Walks every item, stopping early on cancel, and returns whether anything changed.
         * Complete entries whose file is gone or caching is off are reset; queued items start
         * downloading when auto-download is on; stale PLAYING or STREAMING states become STOPPED;
         * the current item gets STREAMING, PLAYING or PAUSED from the service. Without a service
         * only the completeness check runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, an empty item is used, so no row
                    // counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the uri has a cache entry.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).complete
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
