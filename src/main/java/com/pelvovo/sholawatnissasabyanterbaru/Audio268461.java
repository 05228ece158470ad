/*
 * Lists the tracks of one audio playlist in a RecyclerView and drives a shared AudioService from
 * the player controls, list taps and a per-track context menu. The playlist is built directly from
 * resource arrays or, when it is expandable, requested from Audio268461_PlaylistManager, whose
 * broadcasts replace the playlist field, redraw the list and hand the new playlist to the service.
 * Player state comes back through AudioServiceReceiver broadcasts and a seek-bar runnable that
 * reposts itself each second while playing. onStart binds the service and registers three
 * receivers; onStop saves, unbinds and unregisters them, so the receivers and bound service are
 * live only between those calls. Context actions set a track as ringtone, notification or alarm
 * after permission steps, share it, or fetch and show track information.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.pelvovo.sholawatnissasabyanterbaru.AudioService.PlayerState;
import com.pelvovo.sholawatnissasabyanterbaru.Playlist.LoadMode;
import com.pelvovo.sholawatnissasabyanterbaru.Playlist.PlaylistExpander;
import com.pelvovo.sholawatnissasabyanterbaru.Playlist.RepeatMode;
import com.pelvovo.sholawatnissasabyanterbaru.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the tracks of the audio playlist
 */
public class Audio268461 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	// Value passed to AppInfo when building the default share text
	int appNameResId = -1;

	// Analytics strings
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
	/**
	 * Returns the localized screen title; it is called right after playback starts from the play
	 * button, a list tap and several context-menu actions.
	 */
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio268461_activity_title); }
	/**
	 * Fixed type label, paired with the title above for the analytics hooks of AndromoActivity.
	 */
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	// Configuration options
	private static final String PLAYLIST_ID = "Audio268461/playlist_751157_495624_268461";
	/**
	 * The same file name goes to the playlist manager for load, save and expand, so a playlist
	 * saved on onStop is the one the next loadPlaylist asks for.
	 */
	private static final String PLAYLIST_FILENAME = "Audio268461_playlist.json";

	// Requests for user to grant permission to do something
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	/**
	 * These three codes are used as the runtime permission request codes, stored in
	 * pendingRequestCode, and mapped to a RingtoneManager type in both saveWithPermission and
	 * onRequestPermissionsResult, so they must stay distinct and keep that mapping.
	 */
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;

	// Request code for the write settings screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Runtime dialog types to handle in onCreateDialog() and onPrepareDialog()
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_GET_TRACK_INFO is the spinner whose onPrepareDialog starts the background fetch;
	 * DIALOG_TRACK_INFO shows the result that showTrackInfo prepares.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	// Service and menu state
	private boolean serviceBound = false;
	/**
	 * Set when a bind has been requested, before onServiceConnected sets serviceBound, so onStart
	 * does not bind twice and onStop still unbinds when the connection never completed.
	 */
	private boolean serviceStarted = false;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item only when
	 * it is set, and it is saved across recreation under NeedRefreshAction.
	 */
	private boolean needRefresh;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is shown as an action with its icon; when false it is removed from
	 * the options menu.
	 */
	private boolean shareInMenu = true;
	/**
	 * Vertical scroll of the track-info text: captured in onSaveInstanceState, restored in
	 * onCreate, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo
	 * for each new track.
	 */
	int scrollY;

	// Variables used with onActivityResult to track a pending request
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this remembers which track and sound type wait for a
	 * permission answer across the system dialog or the write-settings screen; -1 in both means
	 * nothing is pending, and every exit path sets both back to -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * True while the info dialog is up; its OK button and cancel clear it. Saved across recreation
	 * so onPrepareDialog refills the fields, and onCreate then loads the playlist with a zero
	 * maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown in the info dialog; showTrackInfo sets title, stream status and description and
	 * blanks artist, album and year, and onPrepareDialog hides the heading, divider and text of
	 * any field that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up their child
	 * views inside it, so it must be set before either runs for the info dialog.
	 */
	private View infoView;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	// Helper task to get and display track information
	TrackInfoLoader infoTask;
	/**
	 * Track whose info is being fetched: set before showDialog(DIALOG_GET_TRACK_INFO), read by
	 * onPrepareDialog, saved as a Parcelable so the fetch restarts after recreation, and cleared
	 * by showTrackInfo, by cancelling the spinner and by onDestroy.
	 */
	AudioItem pendingTrack;
	/**
	 * Declared volatile so a write on another thread is seen by the UI thread;
	 * isDifferentFromLastBad compares each live-stream URI with it, and it is saved under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	// Variables used to keep track of the service instance
	private AudioService audioService;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	// The playlist is the order of playback
	private Playlist playlist;

	// Views
	protected RecyclerView recyclerView;
	/**
	 * Used by refreshList to scroll back to the saved listIndex and by savePosition to find the
	 * first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	// Spinner icon in the actionbar, this is not always used
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * shows it once refreshItem is found, and it survives recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean progressActive;
	/**
	 * Whether the playlist goes through the playlist manager; onRestart reloads or re-expands only
	 * when set, and onStop saves only when set.
	 */
	private boolean playlistExpandable;

	// Whether the first track should start once the playlist is shown
	private boolean pendingRefresh;

	// Custom theme-related variables
	private int toolbarColor;
	private static final int ACCENT_COLOR = 0xdfffffff; //.87 alpha
	private static final int TINT_COLOR = 0xdfffffff; //.87 alpha
	/**
	 * Start at the constants above and are replaced by applyTheme; accentColor marks active
	 * controls and enabled shuffle or repeat, tintColor marks inactive indicators.
	 */
	private int accentColor = ACCENT_COLOR;
	private int tintColor = TINT_COLOR;

	// The cache service may or may not be available
	private AudioCacheService cacheService;
	private AudioCacheRequest cacheClient;
	/**
	 * Set by cacheConnection; the context-menu cache actions fall back to start-service intents
	 * whenever cacheService is null.
	 */
	private boolean cacheBound;
	/**
	 * Each flag gates both adding its context-menu entry and acting on that entry in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	// Toast that may be used for feedback; it is declared here so that consecutive toasts are replaced
	private Toast toast = null;

	// Indicator flashing
	private static final boolean NOTIFY_ON_INDICATORS = true;
	/**
	 * Flipped each time the blink runnable runs, so the current time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkOn = false;

	// Handler for posting to the UI thread
	private final Handler handler = new Handler();

	// The SeekBar
	private SeekBar seekBar;

	// Text views in the SeekBar labels
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up lazily by setTrackTitle; playTrackAt and onStop set it to null so the next
	 * updateSeekBar sees null and reloads the now-playing text from the service.
	 */
	private TextView titleView;

	// The play and pause buttons
	private ImageButton playButton;
	/**
	 * Play and pause share one slot: updatePlayPauseButtons makes exactly one of them visible,
	 * looking each up on first use.
	 */
	private ImageButton pauseButton;

	// Device orientation
	private int rotation = -1;

	// Last text shown as the track title
	private String statusText;

	// Service receiver
	private AudioServiceReceiver audioReceiver;

	// Set ringtone/notification/alarm receiver
	private SetRingtoneReceiver ringtoneReceiver;

	// Playlist manager receiver
	private PlaylistManagerReceiver playlistReceiver;

	// Async task to sync the playlist with the cache
	private CacheSyncTask cacheSyncTask;

	/**
	 * AsyncTask to sync the playlist with the cache
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The task reaches the playlist, both services and the list through this reference, so it
		 * must be set before execute; doInBackground dereferences it without a check.
		 */
		Audio268461 activity;

		/**
		 * Walks every playlist item and reconciles its cache entry with the file system and the
		 * player, returning Boolean true when any entry changed so onPostExecute can redraw the
		 * list.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {

			boolean changed = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {

				// With caching disabled every complete entry loses its complete flag; with caching
				// enabled only entries whose file is gone do. Queued downloads are restarted only
				// when auto-download is on.
				boolean canDelete = (CacheSettings.isCacheEnabled());
				boolean canRestart = (CacheSettings.isAutoDownloadEnabled());

				if (activity.audioService != null) {

					// True when the service is playing this same playlist; only then is the
					// service's current item used, otherwise AudioItem.empty() is compared with
					// each track.
					boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

					// Computed once before the loop, so a track change during the walk is not seen
					// until the next run.
					AudioItem itemPlaying = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());


					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount; i++) {

						// Checked per item so cancel(true) from onStop ends the walk early; a
						// cancelled task gets onCancelled instead of onPostExecute.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String url = item.uri;

							boolean matchesPlaying = item.isSameTrack(itemPlaying);

							// Only entries the cache service knows are reconciled here; the
							// play-state step below runs for the current track whether or not it
							// is cached.
							if (activity.cacheService.contains(url)) {

								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.complete) {

									// Drop the cached flag unless caching is enabled and the file still exists
									boolean toDelete = true;
									// Example: caching enabled and the file still on disk gives
									// toDelete false and the entry stays complete; a deleted file
									// gives true and the complete flag is cleared.
									if (canDelete) {
										toDelete = !activity.isCachedFileAvailable(url);
									}
									if (toDelete) {
										activity.cacheService.setComplete(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// A queued entry restarts its download only for downloadable
								// non-live items, with the same arguments the cache-only menu
								// action uses.
								if (canRestart && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else {

									// An entry still marked PLAYING or STREAMING is set to STOPPED
									// unless it is the service's current track in this playlist,
									// for example after the service moved on to another track.
									if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
										if (!playlistPlaying || !matchesPlaying) {
											activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// The current track's cache status follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// it unchanged.
							if (playlistPlaying && matchesPlaying) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}

				else {

					// Without a bound service only the complete-flag cleanup runs; play states are
					// left alone.
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount; i++) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String url = item.uri;

							if (activity.cacheService.contains(url)) {

								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.complete) {

									boolean toDelete = true;
									if (canDelete) {
										toDelete = !activity.isCachedFileAvailable(url);
									}
									if (toDelete) {
										activity.cacheService.setComplete(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}

			}

			// Boxed because the raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean changed = (Boolean)result;

			// Redraws only when the walk changed something and the task was not cancelled;
			// recyclerView may be null if the view was never set up.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
	/**
	 * Receiver for audio player service that sends broadcasts
	 * 
	 */
	public class AudioServiceReceiver extends BroadcastReceiver { // inner

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every branch sits under isPlayingThisPlaylist, so broadcasts from the shared service
			// while it plays another playlist leave this screen untouched.
			String action = intent.getAction();

			// Nothing to do if player isn't playing from this playlist
			if (isPlayingThisPlaylist()) {

				if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED".equals(action)) {

					String stateName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.STATE");
					intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the STATE extra is absent.
					PlayerState state = PlayerState.valueOf(stateName);

					switch (state) {

					case Playing:

						// updateSeekBar restarts the one-second seek updater and syncs the
						// buttons; the blinker is stopped and the time made visible because a
						// pause may have left it hidden.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (NOTIFY_ON_INDICATORS) {
							if ((progressBlinker != null) && (currentTimeView != null)) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;

					case Paused:

						// Paused shows the play button and starts blinking the current time text.
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}

						break;

					case Preparing:

						// Preparing shows the service's now-playing text and the pause button, and
						// resets progress and time to zero for the new track.
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						// Show the pause button
						updatePlayPauseButtons(true);

						// Stop blinking the current track time
						if (NOTIFY_ON_INDICATORS) {
							if ((progressBlinker != null) && (currentTimeView != null)) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Update text and progress bar
						if (seekBar != null) {
							// The seek bar may still be null here if updateSeekBar has not run
							// since onStop cleared it.
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;

					case Stopped:
						
						// Looked up again because onStop sets the field to null.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						
						if (NOTIFY_ON_INDICATORS) {
							if ((progressBlinker != null) && (currentTimeView != null)) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						
						// Reset title text
						// The title is blanked only when it is not already the "no track" text.
						// This keeps the placeholder shown after a stop that followed an empty
						// title.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;

					default:
						break;
					}
						
					// After any state change the list is redrawn so per-row play state follows the
					// service; recyclerView is set in onCreate.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED".equals(action)) {

					// Update text and progress bar
					if (seekBar != null) {
						// The position is in the same unit updateSeekBar uses for setMax, so it
						// can go straight into setProgress and TimeFormatter.
						int seekPosition = intent.getIntExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}


				} else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String title = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. Non-empty text while the
					// service is Stopped becomes blank, unless the placeholder is already shown,
					// so a title from a failed start is not left on screen.
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.no_track);
					// Avoid incorrect title if the service just stopped on an error
					} else if (audioService != null) {
						PlayerState audioServiceState = audioService.getState();
						if (audioServiceState == PlayerState.Stopped) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}					
					setTrackTitle(title);

				} else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR".equals(action)) {

					String message = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.ERROR_MESSAGE");
					// A missing message leaves the current title in place.
					if (message != null) {
						setTrackTitle(message);
					}

				}

			}

		}

	}
	
	/**
	 * Receiver for cache player service
	 * 
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver { // inner

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver for set ringtone/notification/alarm service that sends broadcasts
	 * 
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver { // inner

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR".equals(action)) {

			}

		}
	}

	/**
	 * Receiver for PlaylistManager service that sends broadcasts
	 * 
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver { // inner

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, because it asks whether the
				// service holds the old playlist; a service with no playlist counts as true, and
				// it can only be true when audioService is non-null.
				boolean currentOnService = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					currentOnService = (currentPlaylist == null) || currentPlaylist.matches(playlist);

				}

				// The saved repeat and shuffle choices overwrite whatever modes the loaded
				// playlist carried, so the user's last setting wins.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadPlaylistMode();

				Playlist newPlaylist = Audio268461_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;		

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the service's current track and state in the new playlist
					updateServicePlaylist(playlist);

					// The list shows the new playlist, and the indicators are redrawn from the
					// saved modes.
					refreshList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					// Publishes the playlist as the manager's current one and asks the manager to
					// write it, so the applied modes are stored with it.
					savePlaylist();

					// Hand the playlist to the service if it was playing the old one
					if (currentOnService) {
						// Safe to dereference because currentOnService is only true when
						// audioService was non-null; the retry count restarts for the new list.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updateSeekBar();

					// Start blinking if the player is paused
					if ((audioService != null) && isPlayingThisPlaylist()) {
						// A paused service restarts the blinking time text that a new playlist
						// would otherwise not show.
						PlayerState state = audioService.getState();
						if (state == PlayerState.Paused) {
							if (NOTIFY_ON_INDICATORS) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}

				}

			} else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// If the playlist can't be loaded, expand it
				expandPlaylist();

			} else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Nothing to do here

			} else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same as a load, except the playlist is not saved again here, since the expand
				// request already asked the manager to save, and the seek bar and blinker are not
				// refreshed.
				boolean currentOnService = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					currentOnService = (currentPlaylist == null) || currentPlaylist.matches(playlist);

				}

				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadPlaylistMode();

				Playlist newPlaylist = Audio268461_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;		

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Keep the service's current track and state in the new playlist
					updateServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					// Hand the playlist to the service if it was playing the old one
					if (currentOnService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

				}

				// Runs even when no playlist came back, so the spinner never stays up after an
				// expansion.
				hideRefreshIcon();
				
			} else if ("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING gets a response, stopping the spinner; an unknown
					// status name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshIcon();
						break;
					default:
						break;
					}
				}

			}

		}

	}

	// Create connection to service
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {

			// Set the service so the UI can interact with it
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// From here until onStop or a disconnect, audioService is usable by all UI paths.
			serviceBound = true;

			// Reflect the player state
			updateSeekBar();
			// Reflects a paused service by starting the blinking time text right away.
			PlayerState state = audioService.getState(); 
			if (state == PlayerState.Paused) {
				if (NOTIFY_ON_INDICATORS) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			// Sync the playlist with the service
			if ((playlist != null) && (audioService != null)) {

				// A service with no or an empty playlist takes this one; a service playing a
				// matching playlist gives this screen its own instance; a service playing another
				// playlist is left alone.
				Playlist currentPlaylist = audioService.getPlaylist();

				// If the service has no playlist yet, give it this one
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {

					// Copy the playlist to the service
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumeRequested(false);

				} else {
					if (playlist.matches(currentPlaylist)) {
						// Keeping the instance the service returned means later index and mode
						// changes go through the service's playlist, and the adapter is pointed at
						// it too.
						playlist = currentPlaylist;

						audioService.retryCount = 0;
						audioService.setResumeRequested(false);

						// Show the service's playlist in the list
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// Start playing the first track if that was pending
				if (pendingRefresh) {
					// pendingRefresh is cleared after starting track 0, so the first track starts
					// at most once per request.
					playTrackAt(0);
					pendingRefresh = false;
				}

			}
			
			// Run after every connection so the indicators match the saved modes even when the
			// service kept its own playlist.
			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());

		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag changes; the audioService field keeps its reference until
			// onDestroy clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			// Asks the cache service to use this screen's own cache file.
			cacheService.requestCache("Audio268461_cache.dat");

		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A disconnect drops the cache client; cacheService itself keeps its reference.
			cacheClient = null;
		}
	};


	// Blink the track time text
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		// Only toggles visibility when the time view exists; how often it runs is up to
		// BlinkController.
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

	/**
	 * Update the seek bar to reflect the current track's progress
	 */
	private Runnable seekUpdater = new Runnable() {
		public void run() {
			
			if (audioService != null) {
				
				if (seekBar != null) {
					
					// -1 means no position is known; progress is then set to -1, which SeekBar
					// clamps to its minimum, and the time text reads 0:00.
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					// Check playback position every second
					if (audioService.isPlaying()) {
						// Reposts itself only while playing, so the loop ends on pause or stop and
						// is restarted by updateSeekBar on the next Playing broadcast.
						seekBar.postDelayed(seekUpdater, 1000);
					}					
				}

			}

		}
	};

	/**
	 * Get a description of a track to display
	 * 
	 * @param track AudioItem for a specific track
	 * @return String describing the requested track
	 */
	private String describeTrack(AudioItem track) {

		// Builds the text inside the listening_to string. Example: title T, no album, artist A,
		// year Y gives "T (A, Y)"; with only a year, "T (Y)". A track without a title uses its
		// URI, and a null track uses an empty string.
		String trackDescription = "";

		if (track != null) {
			if ((track.title != null) && (track.title.length() > 0)) {
				
				String title = track.title;
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean namedAlbum = ((album != null) && (album.length() > 0));
				boolean namedArtist = ((artist != null) && (artist.length() > 0));
				boolean namedYear = ((year != null) && (year.length() > 0));

				// The bracket appears only when at least one of album, artist or year is
				// non-empty; the title alone is used otherwise.
				boolean hasAlbumTag = namedAlbum || namedArtist || namedYear;
				if (!hasAlbumTag) {
					trackDescription = title;
				} else {
					trackDescription = title + " (";
					if (namedAlbum) {
						trackDescription += album;
						if (namedArtist) {
							trackDescription += ", " + artist;
						}
						if (namedYear) {
							trackDescription += ", " + year;
						}
					} else if (namedArtist) {
						trackDescription += artist;
						if (namedYear) {
							trackDescription += ", " + year;
						}
					} else if (namedYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				
				// Remote tracks get their URI appended after a space, so shared text carries a
				// link even when tags exist.
				if (track.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += track.uri;
				}
				
			} else {
				// Without a title the URI alone is used, or an empty string when the URI is null
				// or empty.
				if ((track.uri == null) || (track.uri.length() == 0)) {
					trackDescription = "";
				} else {
					trackDescription = track.uri;
				}
			}
		} else {
			trackDescription = "";
		}
		// The description is always wrapped by the listening_to format string.
		trackDescription = getString(R.string.listening_to, trackDescription);
		return trackDescription;
	}

	/**
	 *  Try to save with the required permission
	 */
	private void saveWithPermission(final int permissionCode, final int trackIndex) {

		// Stored first, because the rationale dialog and onRequestPermissionsResult act later on
		// these fields rather than on the arguments.
		pendingRequestCode = permissionCode;
		pendingTrackIndex = trackIndex;

		// Check if the storage permission has been granted
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Without storage permission the user either sees the rationale first or gets the system
		// request directly, with the request code doubling as the sound type; with permission the
		// sound is set at once.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			// Show the rationale if required
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain to the user why this feature is needed
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// showConfirmDialog routes both buttons to this listener, so the id
						// decides: OK requests the permission, Cancel or anything else drops the
						// pending request.
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio268461.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

			}
			else {

				// Request the permission via the standard system dialog
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
			}

		}
		else {

			// Permission has already been granted
			switch (permissionCode) {
			// Maps the request code to the RingtoneManager type; an unknown code does nothing but
			// still clears the pending fields.
			case PERMISSION_REQUEST_SET_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Cleared only on the granted path; the other paths clear them in the dialog callbacks
			// or in onRequestPermissionsResult.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;

		}

	}

	/**
	 * Load the saved playlist
	 */
	private void loadPlaylist(long validMilliSeconds) {
		// Asks the manager service to load the saved file, passing the maximum age in
		// milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
		// PlaylistManagerReceiver.
		Intent intent = new Intent(this, Audio268461_PlaylistManager.class);
		intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.action.LOAD");
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", validMilliSeconds);
		startService(intent);
	}

	/**
	 * Show the track information dialog for the given track
	 */
	void showTrackInfo(final AudioItem pendingTrack, final StreamMetadata metadata) {

		// Clears the task and pending track on the calling thread, then does all view work in a
		// posted runnable, so it may be called from a background callback.
		infoTask = null;
		this.pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {

					removeDialog(DIALOG_GET_TRACK_INFO);

					// Null or empty metadata gives the bare title and no stream section. Otherwise
					// a non-empty song title is appended after two line separators, and a
					// stream-status block is built.
					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = pendingTrack.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = pendingTrack.title;
						}
						// A non-zero status reads as online, zero as offline; the listener counts
						// and bitrate fill the format strings one per line.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = pendingTrack.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for every fetched track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingTrack.description;

					scrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(pendingTrack.uri);

				}
			});

		}

	}

	/**
	 * Pass a new playlist to the service, keeping the current track and player state
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {

		// Hands a new playlist to the service while keeping its current track and player state;
		// both callers assign the playlist field to newPlaylist first.
		if ((audioService != null) && (newPlaylist != null)) {

			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Playlist.sync() runs before any comparison of the service's playlist with the
				// new one.
				Playlist.sync();
				// Compares with the playlist field, which both callers have already set to
				// newPlaylist; identical order needs no index search.
				if (!currentPlaylist.hasSameOrder(playlist)) {

					// Leave the service alone if it plays another playlist
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}

					// Avoid tracking down the current item if the index is still valid 
					int currentPlaylistIndex = currentPlaylist.getCurrentIndex();
					// The service's index is reused when it still points at the service's current
					// item; otherwise the item is looked up in the new list, first by item and
					// then by URI. Example: playing index 3, moved to 5 after reordering, gives 5.
					if ((currentPlaylistIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentPlaylistIndex), audioService.getCurrentItem())) {

						// Look for the current item
						int trackIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Falls back to a URI search when the item itself is not found, as
							// after a reload rebuilds the items.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}

						currentPlaylistIndex = trackIndex;
					}

					// A failed search leaves -1, which is not a valid index, so the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(currentPlaylistIndex)) {
						newPlaylist.setCurrentIndex(currentPlaylistIndex);
					}
				}

				// The player state is copied whenever the service had a playlist, even when the
				// order was the same.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service had no playlist, when the order matched, or when the
			// playlists match; the retry count restarts each time.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}

	}

	/**
	 * Set the playlist mode
	 * 
	 * @param shuffleMode The ShuffleMode value for the list
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {

		// Update the playlist
		if (playlist != null) {
			// Both the local playlist and the service's playlist get the mode and, for SHUFFLE, a
			// shuffle.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from the local list.
				// When both are the same instance, the local shuffle already reordered it,
				// hasSameOrder is true, and a second shuffle is skipped.
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !currentPlaylist.hasSameOrder(playlist);
				}

				if (shuffle) {
					currentPlaylist.shuffle();
				}

			}

		}

		updateShuffleIndicator(shuffleMode);

		// Save the mode for the next time the service launches
		SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE in the shared AudioActivity preferences, where
				// loadPlaylistMode reads it; the shuffle button toggles from this saved value
				// rather than from the playlist field.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}

		}

		
		// Show message if there is one
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}

	}

	/**
	 * Update the shuffle indicator
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {

		// SEQUENTIAL and any unknown mode reset the icon and use the inactive tint; SHUFFLE only
		// changes the colour to the accent and keeps the current drawable.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle); 
		if (shuffleIndicator != null) {
			switch (shuffleMode) {

			case SEQUENTIAL:
				int iconResource = R.drawable.ic_shuffle_black_24dp;
				Drawable icon = getResources().getDrawable(iconResource);
				shuffleIndicator.setImageDrawable(icon);
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			// The icon is not reset here, so it keeps whatever drawable the indicator already has.
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				iconResource = R.drawable.ic_shuffle_black_24dp;
				icon = getResources().getDrawable(iconResource);
				shuffleIndicator.setImageDrawable(icon);
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}

	}

	/**
	 * Update the repeat indicator
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat); 
		if (repeatIndicator != null) {
			// OFF and unknown modes show the plain repeat icon in the inactive tint; ONE_TRACK
			// uses the single-repeat icon and ALL_TRACKS the plain icon, both in the accent
			// colour.
			switch (repeatMode) {

			case OFF:
			default:
				int iconResource = R.drawable.ic_repeat_black_24dp;
				Drawable icon = getResources().getDrawable(iconResource);
				repeatIndicator.setImageDrawable(icon);
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				iconResource = R.drawable.ic_repeat_one_black_24dp;
				icon = getResources().getDrawable(iconResource);
				repeatIndicator.setImageDrawable(icon);
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				iconResource = R.drawable.ic_repeat_black_24dp;
				icon = getResources().getDrawable(iconResource);
				repeatIndicator.setImageDrawable(icon);
				// The colorPrimary filter is replaced two lines later, so the final colour is the
				// accent with SRC_IN.
				int tint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(tint);
				tint = accentColor;
				repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}

	}

	/**
	 * Set the repeat mode
	 * 
	 * @param repeatMode The RepeatMode value to set for the list
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {

		// Update the service
		if (audioService != null) {
			// The repeat mode goes to the service directly, unlike the shuffle mode, which is set
			// on the service's playlist.
			audioService.setRepeatMode(repeatMode);
		}

		// Update the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the mode for the next time the service launches
		SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show message if there is one
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}

	}

	/**
	 * Show a confirmation dialog
	 * 
	 * @param message Text to show in the dialog
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

		// Both buttons use okListener, so callers switch on the button id; cancelListener covers
		// back and touches outside the dialog.
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();

	}

	/**
	 * Update the visibility of the play and pause buttons
	 * 
	 * @param playing Whether the player is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// The pause button shows only when the service is playing and this screen's playlist is
		// the one playing; playing another playlist leaves the play button visible here.
		boolean playingThisPlaylist = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Check whether the cached file of a track exists
	 * 
	 * @return True if the cache service knows a file for the URL and it exists
	 */
	private boolean isCachedFileAvailable(String url) {
		// The checks short-circuit, so getPath is never called with a null or empty URL
		// or without the service.
		return ((cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getPath(url)).exists());
	}

	/**
	 * Check if a URL is different from the last one that had bad HTML
	 * 
	 * @return True if the URL is not null and is different from the last bad URL
	 */
	private boolean isDifferentFromLastBad(String url) {
		// A null URL returns false, so a live stream with no URI goes straight to the
		// empty-metadata path in onPrepareDialog.
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * Request write setting permission from the user
	 * 
	 * @param requestCode The request code to use when finishing processing the result
	 * @param trackIndex The playlist index of the track to set
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {

		// Stored before the dialog so onActivityResult can resume the same request after the
		// system screen closes.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system screen for this package's write-settings permission; the
					// result comes back in onActivityResult under REQUEST_WRITE_SETTINGS.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:com.pelvovo.sholawatnissasabyanterbaru"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});

	}

	/**
	 * Set the total time text view
	 * 
	 * @param text Text to display
	 */
	private void setTotalTimeText(String text) {

		// Looked up on first use and cached; later calls only set the text.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}

	}

	/**
	 * Apply the app theme to buttons
	 * 
	 * @param inputColor The input color used in the app, or -1 to take it from the toolbar theme
	 */
	private void applyTheme(int inputColor) {

		// With -1 the accent comes from the primary text colour of the toolbar theme; when no
		// toolbar theme resolves, accentColor keeps its previous value.
		if (inputColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else {
			accentColor = inputColor;
		}

		// The tint starts equal to the accent and, when a toolbar theme exists, becomes
		// ThemeUtils' secondary colour for that theme with the accent as second argument.
		tintColor = accentColor;
		int tintTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tintTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, tintTheme), accentColor);
		}

		// Transport controls, title and times take the accent; shuffle and repeat take the tint
		// until their update methods change them.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(accentColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentColor);
		}

	}

	/**
	 * Set the selected files as the sound for the specified type
	 * 
	 * @param index Index of the selection in the list
	 * @param type The sound type
	 */
	private void setAsSound(int index, int type) {

		// Each precondition has its own long toast: external storage mounted, a playlist, a valid
		// index, not a live stream, and a phone for ringtones. The service started at the end
		// reports to SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if ((android.os.Environment.MEDIA_MOUNTED.equals(state))) {

			AudioItem item = null;

			if (playlist != null) {

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {

					// Live streams cannot be set as sounds; getTypeName names the requested type
					// in the message and throws for any value outside the three RingtoneManager
					// types.
					if (!item.type.isLiveStream()) {

						// Only ringtones need telephony; notification and alarm sounds are allowed
						// on devices without a phone.
						if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {

							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						} else {

							// The track, its playlist folder and the sound type all travel as
							// extras to SetRingtoneService.
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);

						}

					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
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
	 * Set the current time text view
	 * 
	 * @param text Text to display
	 */
	private void setCurrentTimeText(String text) {

		// Looked up on first use; the blink runnable also relies on this field being set.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}

	}

	/**
	 * Tell the service to play the selected item
	 * 
	 * @param index Index of the item within the playlist
	 */	
	private void playTrackAt(int index) {

		// Select the current item
		if (playlist != null) {
			// The local index is set even when nothing else happens, for example when no service
			// is connected.
			playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter, so a missing adapter or out-of-range index ends the
		// method here; recyclerView must already be set.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null) {

			// Propagate the playlist and reset the player
			if (audioService != null) {

				// The service gets the whole playlist before the play intent, so the index extra
				// refers to this list; retries and resume requests are reset.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setResumeRequested(false);

				// Start playing the selected item
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", index);

				startService(intent);

				// Cleared so the next updateSeekBar re-reads the title for the new track.
				titleView = null;
				// When not yet bound, the play intent itself is used to bind, and
				// onServiceConnected then refreshes the seek bar; when bound, it is refreshed now.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}

		}

	}

	/**
	 * Get the name used when setting an audio file
	 * 
	 * @param type Audio type
	 * @return String containing the display name of the type
	 */
	private String getTypeName(int type) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		String typeString = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}		
		return typeString;
	}

	/**
	 * Set the title text view
	 * 
	 * @param title Text to display
	 */
	private void setTrackTitle(String title) {

		// Recorded even when the view is missing, because it is saved across recreation and
		// compared with the no_track placeholder.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}

	}

	/**
	 * Check whether the device has a phone
	 * @return true unless the device reports no phone type
	 */
	private boolean isPhoneAvailable() {
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE makes this
		// false.
		boolean phoneAvailable = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				phoneAvailable = false;
			}
		}
		return phoneAvailable;
	}

	// Handle permission results
	@Override
	public void onRequestPermissionsResult(int requestCode,
						String permissions[], int[] grantResults) {

		// The request code selects the sound type and the track comes from pendingTrackIndex; an
		// empty result array means the request was cancelled and nothing is set.
		switch (requestCode) {

		case PERMISSION_REQUEST_SET_RINGTONE:

		{
			// If the request was cancelled, the result arrays are empty
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

			}
		}
		break;

		case PERMISSION_REQUEST_SET_NOTIFICATION:

		{
			// If the request was cancelled, the result arrays are empty
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

			}
		}
		break;

		case PERMISSION_REQUEST_SET_ALARM:

		{
			// If the request was cancelled, the result arrays are empty
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

			}
		}
		break;

		default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;

		}

		// Cleared after every result, including unrelated request codes handled by super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;

	}

	/**
	 * Expand the playlist
	 */
	private void expandPlaylist() {

		// Builds an empty-shaped playlist with id, modes and owner, publishes it as the manager's
		// current one, then asks the manager to fill it from the resource arrays;
		// PLAYLIST_EXPANDED or ERROR later stops the spinner.
		Intent intent = new Intent(getApplicationContext(), Audio268461_PlaylistManager.class);
		intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.action.EXPAND");

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Set before startService so the manager works on this instance.
		Playlist expanderPlaylist = expander.build();
		Audio268461_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio268461_track_files);
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio268461_track_titles);
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio268461_track_descriptions);
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio268461_track_types);
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to write the expanded playlist itself, which is why the EXPANDED branch
		// does not call savePlaylist.
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
		showRefreshIcon();

	}

	/**
	 * Show the playlist
	 */
	private void refreshList() {

		if (recyclerView != null) {
			// The adapter is created once with this screen as click and context-menu listener;
			// later calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio268461));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls back to the row saved by savePosition, or to the top when nothing was
				// saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh) {
				if ((playlist != null) && (audioService != null)) {

					Playlist currentPlaylist = audioService.getPlaylist();
					boolean playlistsMatch = playlist.matches(currentPlaylist);

					// Starts from the first track when the service is stopped, or paused on a
					// different playlist; a service paused on this playlist is left to resume.
					if (audioService.isStopped()

							// Also start playing if the paused service holds a different playlist
							|| (audioService.isPaused() && !playlistsMatch)) {

						// Play the first track
						playTrackAt(0);

					}

					// Cleared only when both playlist and service exist; otherwise the flag waits
					// for onServiceConnected to act on it.
					pendingRefresh = false;

				}

			}

		}

	}

	/**
	 * Load the saved repeat mode
	 */
	private Playlist.RepeatMode loadRepeatMode() {

		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			// valueOf throws for an unknown stored name; when nothing is stored the default is
			// OFF.
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		// Reached only when no preferences object came back; then the playlist's mode, the
		// service's mode, or OFF is used in that order.
		if (repeatMode == null) {
			repeatMode = ((playlist != null) ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF));
		}

		return repeatMode;

	}

	/**
	 * Load the saved playlist mode
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {

		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.pelvovo.sholawatnissasabyanterbaru.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			// Same shared preferences and fallback chain as loadRepeatMode, with SEQUENTIAL as the
			// default.
			shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			shuffleMode = ((playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL));
		}

		return shuffleMode;

	}

	/**
	 * Save the current list position
	 */
	private void savePosition() {

		if (layoutManager != null) {

			// Get the first view that currently visible
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so position 0 is stored instead.
			if (firstItemPosition == -1) {
				firstItemPosition = 0;
			}

			// Save the list position in case the configuration does change and the list is restored
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
				if (preferenceEditor != null) {
					preferenceEditor.putInt("listIndex", firstItemPosition);
					if (playlist != null) {
						// The player state and current index are stored next to the list position
						// in this activity's own preferences.
						preferenceEditor.putString("playerState", playlist.playerState.name());
						preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferenceEditor.commit();
				}
			}

		}

	}

	/**
	 * Determine whether the player is currently playing the playlist selected on the activity
	 * 
	 * @return Whether the player is playing the current selected playlist
	 */
	private boolean isPlayingThisPlaylist() {
		// False without a service or playlist; the comparison is delegated to Playlist.matches
		// with the service's playlist.
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Check whether or not the user has granted write settings permission for Actions like setting ringtones
	 * 
	 * @return Whether or not the user granted permission
	 */
	private boolean canWriteSettings() {
		
		boolean canWrite = true;

		// Before API 23 there is no separate write-settings permission, so it is always treated as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = (Settings.System.canWrite(this));
		}

		return canWrite;
		
	}

	/**
	 * Show the refresh icon in the actionbar
	 */
	private void showRefreshIcon() {
		
		// Expanding the refresh item's action view shows the spinner; if the menu is not built
		// yet, progressActive asks onCreateOptionsMenu to do it.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		} else {
			
			// Set a flag to allow the activity to start spinning the refresh action icon as soon as it is added
			progressActive = true;

		}

	}
	
	/**
	 * Hide the refresh icon in the actionbar
	 */
	void hideRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared in every case so a later menu rebuild does not restart the spinner.
		progressActive = false;
	}
	
	/**
	 * Update the seek bar and UI fields
	 */
	private void updateSeekBar() {

		// Always start by getting a reference to the seek bar 
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		// If there is no valid seek bar, there is nothing more to do
		if (seekBar != null) {

			// If there is no player to get updates from, there is nothing more to do
			if ((audioService != null) && isPlayingThisPlaylist()) {
				
				// Seeking is enabled only while the service plays this playlist; in every other
				// case the bar is disabled.
				seekBar.setEnabled(true);

				// Without a loaded track only the progress is reset; the times, title and listener
				// are not touched.
				if (audioService.hasTrack()) { 		
				
					// Set the seek bar duration
					int duration = audioService.getDuration();
					// The duration is the seek bar's maximum, so positions from the service and
					// from the user share one scale.
					seekBar.setMax(duration);
	
					// Make sure the track title is set
					if (titleView == null) {
						// The title is reloaded only when titleView was cleared, after a new track
						// or after onStop.
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
	
					// Update the seek bar and time
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
	
					// Initialize the total time
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Keep updating the seekBar while the audio is playing
					if (audioService.isPlaying()) {
						// Starts the one-second seekUpdater loop only while playing; the listener
						// below is replaced on every call.
						seekBar.postDelayed(seekUpdater, 1000);
					}
					
				} else {
					seekBar.setProgress(0);
				}					
				
				// Regardless, the OnSeekBarChangeListener is set
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						
						// Move to the new position when the user changes it
						if (fromUser && (audioService != null)) {
		
							// The service seeks only while it still plays this playlist; the time
							// text follows the thumb either way.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
	
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
				});					
				
				// Syncs the buttons with the service's current playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
						
			} else {
				// Disabled when another playlist plays or no service is bound, so drags cannot
				// seek the wrong track.
				seekBar.setEnabled(false);
			}
		
		}
	
	}

	/**
	 * Save the playlist
	 */
	private void savePlaylist() {
		
		// Save the current playlist
		Intent intent = new Intent(this, Audio268461_PlaylistManager.class);
		intent.setAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.action.SAVE");
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves whatever is its current playlist, so this field is published right
		// before the request; the PLAYLIST_SAVED reply needs no action.
		Audio268461_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	/**
	 * Show a toast, reusing the previous one so that messages replace each other
	 */
	private void showToast(String message) {
		
		// Show message if there is one
		if ((message != null) && (message.length() > 0)) {
			// One Toast is created and reused, so rapid toggles replace the text instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
		
	}
	
	// OnClick action for the player controls
	@Override
	public void onClick(View view) {

		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {

				if (audioService != null) {
					// Play always hands this playlist to the service and plays its current index,
					// or index 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
					startService(intent);
					// Update Analytics
					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}

			} else if (viewId == R.id.stop) {
				
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}

			} else if (viewId == R.id.prev) {

				// With this playlist playing, previous and next go to the service; otherwise only
				// the local current index moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					
					if (playlist != null) {
					
						// Moves the local selection only; the service learns of it when play is
						// pressed.
						playlist.previous();
	
						// Redraw the list if the playlist is on view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
				}

			} else if (viewId == R.id.next) {

				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					
					if (playlist != null) {
					
						playlist.next(Playlist.AdvanceReason.MANUAL);
						// Redraw the list if the playlist is on view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
				}

			} else if (viewId == R.id.indicator_shuffle) {

				// The toggle reads the saved mode, so it stays correct even when the playlist
				// field is not yet loaded.
				ShuffleMode shuffleMode = loadPlaylistMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {

				RepeatMode repeatMode = loadRepeatMode();
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}

			}

		}

	}

	// Handle ItemClickListener callback
	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {

			// Play the selected track
			playTrackAt(position);

			// Update Analytics
			getEventName();
			getActivityTitleForAnalytics();

		}

	}

	// Handle ContextMenuListener callback
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if ((playlist != null) && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Each entry's item id is the track position and its group id the action, which
				// onContextItemSelected decodes; track info is offered only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, matching the check in setAsSound.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

		}

	}

	// Handle a context menu selection
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;

		// The item id carries the track position set by onCreateItemContextMenu.
		int position = item.getItemId();
		if (position != -1) {

			handled = true;

			switch(item.getGroupId()) {

			// group 1 is ringtones
			case 1:
				
				// If setting ringtones is not allowed, there is nothing more to do here
				if (ringtoneEnabled) {

					// Write-settings permission is checked first; only once it is granted does
					// saveWithPermission check storage permission and set the sound.
					if (canWriteSettings()) {
						saveWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
					}

				}

				break;

			// group 2 is notification sounds
			case 2:
				
				// If setting notification sounds is not allowed, there is nothing more to do here
				if (notificationEnabled) {

					if (canWriteSettings()) {
						saveWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, position);
					}

				}

				break;

			// group 3 is alarm sounds
			case 3:
				
				// If setting alarm sounds is not allowed, there is nothing more to do here
				if (alarmEnabled) {

					if (canWriteSettings()) {
						saveWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, position);
					}

				}

				break;

			// group 4 is sharing
			case 4:
				
				// If creating a share intent is not allowed, there is nothing more to do here
				if (shareEnabled) {
					
					Intent intent = null;

					if (playlist != null) {
						AudioItem pendingShareItem = playlist.getItem(position);
						if (pendingShareItem != null) {
							// Falls back to the app name when the description is empty; a missing
							// playlist or item gets a toast and no share.
							String shareText = describeTrack(pendingShareItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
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

			// group 6 is track info
			case 6:
				
				if (playlist != null) {
					AudioItem pendingInfoItem = playlist.getItem(position);
					if (pendingInfoItem != null) {
						pendingInfoItem.type.isLiveStream();
						// Stored first because onPrepareDialog reads pendingTrack to start the
						// fetch.
						pendingTrack = pendingInfoItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}

				break;

			// group 11 is caching and playing
			case 11:
				
				if (playlist != null) {
					AudioItem pendingCacheItem = playlist.getItem(position);
					if (pendingCacheItem != null) {
						if (pendingCacheItem.isDownloadable() && !pendingCacheItem.type.isLiveStream()) {
							if (cacheService != null) {
								// With a bound cache service the download starts directly with
								// autoplay; otherwise a DOWNLOAD intent with AUTOPLAY true starts
								// the service.
								cacheService.download(pendingCacheItem.uri, false, true);
							}
							else {

								// Uses the application context so the started service is not tied
								// to this activity.
								Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", pendingCacheItem.uri);
								intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", true);
								startService(intent);
							}
							// Update Analytics
							getEventName();
							getActivityTitleForAnalytics();
						}

					}
				}
				
				break;

			// group 12 is caching
			case 12:

				if (playlist != null) {
					AudioItem pendingCacheItem = playlist.getItem(position);
					if (pendingCacheItem != null) {
						if (pendingCacheItem.isDownloadable() && !pendingCacheItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(pendingCacheItem.uri, false, false);
							}
							else {

								Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", pendingCacheItem.uri);
								intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
								startService(intent);
							}
						}

					}
				}
				
				break;

			// group 13 is cancelling a download
			case 13:
				
				if ((playlist != null) && (cacheService != null)) {
					AudioItem pendingCacheItem = playlist.getItem(position);
					if (pendingCacheItem != null) {
						cacheService.cancelDownload(pendingCacheItem.uri);
					}
				}
				
				break;

			// group 14 is play
			case 14:
				
				playTrackAt(position);
				// Update Analytics
				getEventName();
				getActivityTitleForAnalytics();

				break;

			// group 15 is play
			case 15:

				playTrackAt(position);
				// Update Analytics
				getEventName();
				getActivityTitleForAnalytics();
					
				break;

			// group 16 is pause
			case 16:

				boolean currentItem = false;
				// Pause, and stop below, act only when the service plays this playlist and the
				// chosen row is its current track; other rows do nothing.
				if ((audioService != null) && (playlist != null)) {
					
					boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
					currentItem = (playlistPlaying && playlist.isCurrentIndex(position));
					if (currentItem) {
						audioService.retryCount = 0;
						audioService.setResumeRequested(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				
				break;

			// group 17 is stop
			case 17:
				
				currentItem = false;
				if ((audioService != null) && (playlist != null)) {

					boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
					currentItem = (playlistPlaying && playlist.isCurrentIndex(position));
					if (currentItem) {
						audioService.retryCount = 0;
						audioService.setResumeRequested(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				
				break;

			// group 18 is start over
			case 18:
				boolean updated = false;
				currentItem = false; 
				// On the current track this seeks to zero and resets cached progress; on any other
				// row it only resets cached progress, which needs a bound cache service.
				if ((audioService != null) && (playlist != null)) {
					boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
					currentItem = (playlistPlaying && playlist.isCurrentIndex(position));
					if (currentItem) {
						audioService.retryCount = 0;					
						audioService.setResumeRequested(false);
						audioService.seekTo(0);
						updated = true;
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
					} else if (cacheService != null) {
						// Only this branch needs the cache service for the list to be redrawn.
						cacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}
				}
				// Redrawn only when something changed, so the progress shown in rows follows the
				// reset.
				if (updated) {

					// Redraw list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
				
				break;

			// group 19 is clear cache
			case 19:
				
				if (playlist != null) {
					AudioItem pendingCacheItem = playlist.getItem(position);
					if (pendingCacheItem != null) {
						if (cacheService != null) {
							// Deletes directly through the bound cache service, or sends a DELETE
							// intent when it is not bound.
							cacheService.deleteCache(pendingCacheItem.uri);
						}
						else {

							Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FROM_URI", pendingCacheItem.uri);
							startService(intent);
						}
					}
				}


				break;

			default:
				// An unknown group leaves handled false, so super gets the item.
				handled = false;

			}

		}

		// Items with id -1 or an unknown group reach super.onContextItemSelected.
		return (handled || super.onContextItemSelected(item));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Layout and views come first, then saved state, then the playlist source, so restored
		// flags such as showingTrackInfo can shape the load request.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio268461_activity_title);		

		ViewStub playerView = (ViewStub) findViewById(R.id.music_controls);
		if (playerView != null) {
			playerView.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of replacing it.
			playerView.setInflatedId(View.NO_ID);
			View inflated = playerView.inflate();
			if (inflated == null) {
				playerView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Assumed present in the layout; later code dereferences recyclerView without checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameResId starts at -1 and is replaced by AppInfo's value. It is later passed to AppInfo
		// when building share text.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;
		// These keys mirror onSaveInstanceState; a saved pending track means a fetch was in
		// progress.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the last title shown before recreation.
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}
		// Always false here; onServiceConnected and refreshList only start the first track when it
		// has been set.
		pendingRefresh = false;

		// Load the playlist using a service if necessary or possible
		if (!Audio268461_PlaylistManager.isLoadingOrExpanding(this)) {

			// When the manager is idle, an expandable playlist is loaded through it, and any other
			// playlist is built and shown right away from resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio268461_track_types, R.array.Audio268461_track_files);
			if (playlistExpandable) {

				needRefresh = true;
				// A zero maximum age is asked for while track info is shown or fetched; otherwise
				// 86400000 milliseconds, one day.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000);

			} else {

				// The non-expandable path needs no service round trip: the expander reads the
				// resource arrays and build returns the playlist at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				expander = expander.fromResources(this, R.array.Audio268461_track_files, R.array.Audio268461_track_titles, R.array.Audio268461_track_descriptions, R.array.Audio268461_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = loadPlaylistMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshList();

			}

		} else {

			// When the manager is busy, expandability is recomputed only on a fresh start; after
			// recreation the saved flags are kept and the broadcast delivers the playlist.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio268461_track_types, R.array.Audio268461_track_files);
				needRefresh = playlistExpandable;
			}

			// Shows the spinner again when recreation happens during an expansion.
			if (Audio268461_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}

		}

		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Records the display rotation at creation.
			rotation = display.getRotation();
		}

		// -1 makes applyTheme take the colours from the toolbar theme; onToolbarSwatchReady may
		// apply them again later.
		applyTheme(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		case DIALOG_TRACK_INFO:

			LayoutInflater tinfoInflater = LayoutInflater.from(this);
			// A new view is inflated each time the dialog is created, and infoView points to it
			// for onPrepareDialog.
			infoView = tinfoInflater.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = trackInfoDialogBuilder
			.setView(infoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Clearing the flag stops recreation from reopening the dialog.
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

		case DIALOG_GET_TRACK_INFO:

			ProgressDialog progressDialog = new ProgressDialog(Audio268461.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the spinner stops the running fetch and forgets the track;
					// removeDialog makes the next request build a new dialog.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});

			dialog = progressDialog;

			break;

		default:
			dialog = super.onCreateDialog(id);
		break;

		}

		return dialog;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {

			// The share item is pinned to the action bar with its icon.
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			// refreshItem is kept only when the refresh item stays in the menu; a spinner
			// requested earlier is started now.
			refreshItem = menu.findItem(R.id.refresh);
			// Covers a spinner requested before the menu existed.
			if (progressActive) {
				showRefreshIcon();
			}

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The running fetch is cancelled and the pending track and service reference are dropped
		// on destroy.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This item always shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshList can scroll back once the
			// new playlist arrives.
			savePosition();
			expandPlaylist();
			// Update Analytics
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String shareText = "";
			// With a loaded track in the service, the text uses its now-playing title unless that
			// is the placeholder, plus the URI for remote tracks; otherwise the local current
			// track is described.
			if ((audioService != null) && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else {
				// Only used when the local playlist has a current index.
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}
			}
			// Example: no title and a local track give an empty string, so the share text names
			// the app instead.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// handled stays false for both shuffle items, so super also receives them after the
			// mode is set.
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;		
		}

		return (handled ? true : super.onOptionsItemSelected(item));

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved on every pause so refreshList can restore it after recreation or a
		// reload.
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

		case DIALOG_TRACK_INFO:
			{
				// Runs each time the dialog is shown, so the fields always reflect the latest
				// trackInfo values.
				if (showingTrackInfo && (infoView != null)) {
	
					TextView infoTitle = (TextView) infoView.findViewById(R.id.title_text);
					if (infoTitle != null) {
						// An empty title shows the no-title text instead of leaving the field
						// blank.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							infoTitle.setText(trackInfoTitle);
						} else {
							infoTitle.setText(getString(R.string.track_has_no_title));
						}
					}
					View infoArtistHeading = infoView.findViewById(R.id.artist_heading);
					View infoArtistLine = infoView.findViewById(R.id.artist_line);
					TextView infoArtist = (TextView) infoView.findViewById(R.id.artist_text);
					// Each optional field hides its heading, divider and text together when it is
					// null or empty, and shows all three otherwise.
					if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
						if (infoArtistHeading != null) {
							infoArtistHeading.setVisibility(View.GONE);
						}
						if (infoArtistLine != null) {
							infoArtistLine.setVisibility(View.GONE);
						}
						if (infoArtist != null) {
							infoArtist.setVisibility(View.GONE);
						}
					} else {
						if (infoArtistHeading != null) {
							infoArtistHeading.setVisibility(View.VISIBLE);
						}
						if (infoArtistLine != null) {
							infoArtistLine.setVisibility(View.VISIBLE);
						}
						if (infoArtist != null) {
							infoArtist.setText(trackInfoArtist);
							infoArtist.setVisibility(View.VISIBLE);
						}
					}
					
					View infoAlbumHeading = infoView.findViewById(R.id.album_heading);
					View infoAlbumLine = infoView.findViewById(R.id.album_line);
					TextView infoAlbum = (TextView) infoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
						if (infoAlbumHeading != null) {
							infoAlbumHeading.setVisibility(View.GONE);
						}
						if (infoAlbumLine != null) {
							infoAlbumLine.setVisibility(View.GONE);
						}
						if (infoAlbum != null) {
							infoAlbum.setVisibility(View.GONE);
						}
					} else {
						if (infoAlbumHeading != null) {
							infoAlbumHeading.setVisibility(View.VISIBLE);
						}
						if (infoAlbumLine != null) {
							infoAlbumLine.setVisibility(View.VISIBLE);
						}
						if (infoAlbum != null) {
							infoAlbum.setText(trackInfoAlbum);
							infoAlbum.setVisibility(View.VISIBLE);
						}
					}
					
					View infoYearHeading = infoView.findViewById(R.id.year_heading);
					View infoYearLine = infoView.findViewById(R.id.year_line);
					TextView infoYear = (TextView) infoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
						if (infoYearHeading != null) {
							infoYearHeading.setVisibility(View.GONE);
						}
						if (infoYearLine != null) {
							infoYearLine.setVisibility(View.GONE);
						}
						if (infoYear != null) {
							infoYear.setVisibility(View.GONE);
						}
					} else {
						if (infoYearHeading != null) {
							infoYearHeading.setVisibility(View.VISIBLE);
						}
						if (infoYearLine != null) {
							infoYearLine.setVisibility(View.VISIBLE);
						}
						if (infoYear != null) {
							infoYear.setText(trackInfoYear);
							infoYear.setVisibility(View.VISIBLE);
						}
					}
					
					View infoShoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					View infoShoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					TextView infoShoutcast = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
						if (infoShoutcastHeading != null) {
							infoShoutcastHeading.setVisibility(View.GONE);
						}
						if (infoShoutcastLine != null) {
							infoShoutcastLine.setVisibility(View.GONE);
						}
						if (infoShoutcast != null) {
							infoShoutcast.setVisibility(View.GONE);
						}
					} else {
						if (infoShoutcastHeading != null) {
							infoShoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (infoShoutcastLine != null) {
							infoShoutcastLine.setVisibility(View.VISIBLE);
						}
						if (infoShoutcast != null) {
							infoShoutcast.setText(trackInfoShoutcast);
							infoShoutcast.setVisibility(View.VISIBLE);
						}
					}
					
					View infoDescriptionHeading = infoView.findViewById(R.id.description_heading);
					View infoDescriptionLine = infoView.findViewById(R.id.description_line);
					final TextView infoDescription = (TextView) infoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
						if (infoDescriptionHeading != null) {
							infoDescriptionHeading.setVisibility(View.GONE);
						}
						if (infoDescriptionLine != null) {
							infoDescriptionLine.setVisibility(View.GONE);
						}
						if (infoDescription != null) {
							infoDescription.setVisibility(View.GONE);
						}
					} else {
						if (infoDescriptionHeading != null) {
							infoDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (infoDescriptionLine != null) {
							infoDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (infoDescription != null) {
							infoDescription.setText(trackInfoDescription);
							infoDescription.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling at once would find no height to scroll.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					}
				}
				
				break;
				
			}
			
		case DIALOG_GET_TRACK_INFO:
			{
				AudioItem track = pendingTrack;
				if (track != null) {

					// Live streams fetch status pages unless the URI matches the last bad one;
					// assets read metadata from an asset file descriptor; other tracks read it
					// from their URI.
					if (track.type.isLiveStream()) {

						// A URI equal to lastBadHtml skips the fetch and shows the dialog at once
						// with empty metadata.
						if (isDifferentFromLastBad(track.uri)) {
							pendingTrack = track;
							Audio268461AudioCallback callback = new Audio268461AudioCallback(this, track);
							HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
							infoTask = htmlTask;
							htmlTask.execute(track.uri);
						} else {
							showTrackInfo(track, StreamMetadata.empty());
						}

					} else {
						pendingTrack = track;
						Audio268461PlaylistInfoCallback callback = new Audio268461PlaylistInfoCallback(this, track);
						// Asset tracks may sit in the playlist's folder, which is prefixed to the
						// URI before opening.
						if (track.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							infoTask = assetTask;
							try {
								String fileName = track.uri;

								// Example: folder audio and URI a.mp3 open audio/a.mp3; a null or
								// empty folder opens the URI as given.
								String folder = playlist != null ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileName);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								this.pendingTrack = null;
								if (handler != null) {
									handler.post(new Audio268461TrackInfoRunnable(Audio268461.this, track));
								}
							}
						} else {
							StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(track.uri);
						}
					}

				} else {

					// With no pending track, as after a cancelled fetch, the error runnable is
					// posted instead.
					if (handler != null) {
						handler.post(new Audio268461ErrorRunnable(this));
					}

				}
			
				break;

			}

		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subShuffleMenu = shuffleModeItem.getSubMenu();
			if (subShuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				// The checked submenu entries come from the saved modes, not from the playlist
				// field.
				int currentShuffleItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem checkedMode = subShuffleMenu.findItem(currentShuffleItem);
				if (checkedMode != null) {
					checkedMode.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subRepeatMenu = repeatModeItem.getSubMenu();
			if (subRepeatMenu != null) {
				RepeatMode repeatMode = loadRepeatMode();
				int currentRepeatItem = 0;
				// Unknown repeat modes check the off entry.
				switch (repeatMode) {
				case OFF:
					currentRepeatItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					currentRepeatItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					currentRepeatItem = R.id.repeat_mode_all;
					break;
				default:
					currentRepeatItem = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedMode = subRepeatMenu.findItem(currentRepeatItem);
				if (checkedMode != null) {
					checkedMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist is refreshed on restart: an EXPANDED status triggers a new
		// expansion and a SAVED status a load with a one-day maximum age; other statuses do
		// nothing.
		if (playlistExpandable) {

			AdManager.refresh();

			// The manager's status decides which request is sent.
			PlaylistStatus playlistStatus = Audio268461_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000); 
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Save the track being checked for info if relevant
		if (pendingTrack != null) {
			// Keys here match the reads in onCreate; the scroll position is taken from the live
			// view only while the info dialog is shown.
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save the info text in case it has to be redisplayed
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Without a shown dialog, scrollY keeps its last value and is not written.
		if (showingTrackInfo) {
			if (infoView != null) {
				View scrollView = infoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Make sure the refresh button appears after the orientation changes, if required
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		// Saved so recreation keeps the refresh item and its spinner state.
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text view in case it has to be redisplayed
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {

		super.onStart();

		// The player type is re-read each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the media playback service
		if (!serviceBound && !serviceStarted) {
			// Binding with the START action; serviceStarted guards against a second bind before
			// the connection completes.
			serviceStarted = true;
			Intent intent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop unregisters and nulls all
		// three, so each start registers them once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}		
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvovo.sholawatnissasabyanterbaru.Audio268461.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(); 
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}		
		}

		updateSeekBar();
		
	}

	@Override
	protected void onStop() {
		
		super.onStop();

		// Save the playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Audio268461_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled so it does not touch the activity after it stops.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if onServiceConnected never ran, and resets
		// both flags so onStart binds again.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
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

		// Cached views are dropped so they are looked up again after a restart.
		titleView = null;
		
		seekBar = null;

		// The spinner is hidden on every stop; onCreateOptionsMenu and the manager's broadcasts
		// bring it back if needed.
		hideRefreshIcon();

	}
	
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int textColor) {
		
		// -1 means no palette colour; the controls keep their background, but the theme is still
		// applied with the text colour.
		if (paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout controlView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlView != null) {
				controlView.setBackgroundColor(toolbarColor);
			}
		}

		// The theme is applied with the text colour whether or not a palette colour came with it.
		applyTheme(textColor);

	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that onCreate searches for the player controls and list.
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens come from this resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen is reachable.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	} 

	// The write settings screen result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_WRITE_SETTINGS) {

			// Checked again because the user may leave the system screen without granting; with a
			// grant the pending request moves on to the storage permission step.
			if (canWriteSettings()) {
				// Both pending fields must still be set; a cleared request is not resumed.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Without the grant the pending request is dropped.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// Close this screen
		super.onBackPressed();
			
	}
}
