package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands it. The screens bind it to reach this object, start it
 * with the action intents below, and follow the state, position, now-playing text and errors it
 * broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String PACKAGE = "com.pelvovo.sholawatnissasabyanterbaru";
	private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
	private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
	private static final String STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
	private static final String POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
	private static final String ERROR = PACKAGE + ".broadcast.ERROR";

	/** Times a track that fails is prepared again before ERROR is sent. */
	private static final int MAX_RETRIES = 2;

	/** Retries of the current track so far; the screens reset it before each command. */
	public int retryCount;
	/** Set by a pause: playing the paused track again resumes it instead of starting over. */
	private boolean resumeRequested;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private PlayerState state = PlayerState.Stopped;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets its own binder wrapping this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is ignored like an unknown action.
		String action = intent != null ? intent.getAction() : null;
		// A PLAY without a track index plays index 0.
		if (ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.previous())
				startNewTrack();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				startNewTrack();
		}
		// The system does not restart the service after killing it, so playback never resumes on
		// its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * The list being played, the very instance last handed to setPlaylist.
	 */
	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Keeps the list without copying it; what is playing goes on until the next command.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setResumeRequested(boolean resumeRequested)
	{
		this.resumeRequested = resumeRequested;
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	/**
	 * True when the current track comes from a URL rather than the app's assets.
	 */
	public boolean isStreaming()
	{
		return currentItem != null && !currentItem.isAsset();
	}

	/**
	 * True while a prepared track is playing or paused.
	 */
	public boolean hasTrack()
	{
		return prepared;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * The current track's title, its URI when it has none, or "" with no track.
	 */
	public String getNowPlayingText()
	{
		if (currentItem == null)
			return "";
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	/**
	 * Length of the loaded track in milliseconds, or -1 when not known.
	 */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * Position in the loaded track in milliseconds, or -1 with no track.
	 */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
			send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
			return;
		// The play button sends -1 while no track is selected; the list then starts at the top.
		if (!playlist.isValidIndex(index))
			index = 0;
		playlist.setCurrentIndex(index);
		// Resumes only a pause of the same track; any other play, including the paused track once
		// the screens clear the flag, starts from the beginning.
		if (state == PlayerState.Paused && resumeRequested && AudioItem.areSame(currentItem, playlist.getCurrentItem()))
		{
			// Paused is only reached from Playing, so the player exists here.
			player.start();
			setState(PlayerState.Playing);
		}
		else
			startNewTrack();
	}

	private void pause()
	{
		if (state == PlayerState.Playing)
		{
			player.pause();
			resumeRequested = true;
			setState(PlayerState.Paused);
		}
	}

	private void stop()
	{
		// reset keeps the MediaPlayer for the next track; it is released only in onDestroy.
		if (player != null)
			player.reset();
		prepared = false;
		setState(PlayerState.Stopped);
		// A started service ends here unless a screen is still bound to it.
		stopSelf();
	}

	private void startNewTrack()
	{
		// Retries of a failing track call startTrack directly, so only a new track clears the
		// count.
		retryCount = 0;
		startTrack(playlist.getCurrentItem());
	}

	/**
	 * Loads a track: a bundled one from the playlist's asset folder, any other from its URL.
	 * Playback starts when the player is prepared.
	 */
	private void startTrack(AudioItem item)
	{
		currentItem = item;
		prepared = false;
		// Sent before loading, so the screens show the new track even when loading it fails.
		send(new Intent(TRACK_CHANGED));
		send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		setState(PlayerState.Preparing);
		if (player == null)
		{
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		// A MediaPlayer that has played or failed accepts a new data source only after reset.
		player.reset();
		try
		{
			if (currentItem.isAsset())
			{
				// E.g. folder "tracks" and uri "one.mp3" give "tracks/one.mp3"; with no folder the
				// uri itself is the asset path.
				String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
				// The descriptor can be closed once setDataSource has returned; the player keeps
				// its own.
				try (AssetFileDescriptor fd = getAssets().openFd(path))
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			else
				player.setDataSource(currentItem.uri);
			// Returns at once; onPrepared or onError follows.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			fail();
		}
	}

	/**
	 * Prepares the failed track again while retries are left; then stops and sends ERROR. Stopped
	 * goes first, so the screens keep the error message as the title.
	 */
	private void fail()
	{
		// With MAX_RETRIES at 2 a track is tried three times in all before ERROR.
		if (retryCount < MAX_RETRIES && playlist != null)
		{
			retryCount++;
			// A failure inside startTrack calls fail again, so this recursion is bounded by
			// MAX_RETRIES.
			startTrack(currentItem);
			return;
		}
		// Built before stop, from the track that failed.
		String message = getString(R.string.unable_to_play, getNowPlayingText());
		stop();
		send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// Playback starts as soon as preparing finishes; there is no separate start command.
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * Moves on by the playlist's shuffle and repeat modes, or stops at the end of the list.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// COMPLETED lets ONE_TRACK replay the same track.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
			startNewTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// True marks the error as handled, so the player does not also call onCompletion.
		return true;
	}

	/**
	 * Keeps the state on the playlist too, and broadcasts it by name.
	 */
	private void setState(PlayerState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal()));
	}

	private void send(Intent intent)
	{
		// setPackage keeps the broadcasts inside this app.
		sendBroadcast(intent.setPackage(getPackageName()));
	}
}
