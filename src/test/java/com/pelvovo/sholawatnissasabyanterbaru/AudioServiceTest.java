/*
 * Checks AudioService by sending it the start intents and method calls the screens use, then
 * reading back its broadcasts and state. setUp makes every media source one second long and has
 * the broken URL fail at 100 ms. It also registers a receiver for five broadcast actions, binds
 * the service and gives it a three-item list: two assets and one stream. send delivers an action
 * and drains the main looper so the resulting broadcasts are recorded. received() turns those
 * broadcasts into short strings and clears them, and playToEnd advances the looper clock by one
 * track length.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio service, driven by the intents and calls the screens use, over ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix shared by every action, extra and broadcast name; for example, P + "broadcast.ERROR"
	 * is the full error action.
	 */
	private static final String P = "com.pelvovo.sholawatnissasabyanterbaru.";
	/**
	 * The info provider in setUp singles out BROKEN by comparing data sources; every other source,
	 * STREAM included, gets the plain one-second info.
	 */
	private static final String STREAM = "http://127.0.0.1:1/live";
	private static final String BROKEN = "http://127.0.0.1:1/broken.mp3";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver as broadcasts are delivered on the main looper, and emptied by each
	 * received() call.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// Every source lasts one second; the broken one fails 100 ms in.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Duration 1000 ms and a preparation delay of 0, so one idle() takes a track from
			// Preparing to Playing.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			if (source.equals(DataSource.toDataSource(BROKEN)))
				info.scheduleErrorAtOffset(100, 1, 0);
			return info;
		});
		IntentFilter filter = new IntentFilter();
		// Only these five actions are recorded; received() strips the same P + "broadcast." prefix
		// off each one.
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + action);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		controller = Robolectric.buildService(AudioService.class).create();
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		// Binding with a START intent returns a ServiceBinder whose serviceRef holds the service
		// itself, so the tests can call its methods directly as well as through intents.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
		// The types make indexes 0 and 1 assets and index 2 the live stream, which the
		// next/previous test checks with isStreaming.
		playlist = new Playlist.PlaylistExpander("Audio268456/playlist_751157_495624_268456", null)
				.expand(new String[] {"track1.wav", "track2.wav", STREAM}, new String[] {"One", "Two", "Radio"}, null,
						new String[] {"asset", "asset", "stream"})
				.build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex)
	{
		// A trackIndex of -1 leaves out TRACK_INDEX, as pause, stop, next and previous do.
		Intent intent = new Intent(action, null, app, service.getClass());
		if (trackIndex >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		// Each command uses start id 1; idle() then runs the queued work and broadcasts without
		// advancing the clock.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts since the last call, as "ACTION" or "ACTION:extra". */
	private List<String> received()
	{
		List<String> list = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// For example, "…broadcast.STATE_CHANGED" with STATE "Playing" becomes
			// "STATE_CHANGED:Playing".
			String action = intent.getAction().substring((P + "broadcast.").length());
			String extra = intent.getStringExtra(P + "extra.STATE");
			if (extra == null)
				extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
			if (extra == null)
				extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
			// SEEK_POSITION is an int extra and wins over any string extra, which gives
			// "POSITION_CHANGED:500".
			if (intent.hasExtra(P + "extra.SEEK_POSITION"))
				extra = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
			list.add(extra == null ? action : action + ":" + extra);
		}
		// Clearing the list makes each call return only what arrived since the previous call.
		broadcasts.clear();
		return list;
	}

	private void playToEnd()
	{
		// One full track length (1000 ms) of looper time lets the player complete, and lets the
		// service act on that completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void playStartsTheTrackFromTheAssetFolderAndPauseResumesIt()
	{
		// Tapping row 1 gives four broadcasts in a fixed order: the track change, the text, then
		// Preparing and Playing.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Two", "STATE_CHANGED:Preparing",
				"STATE_CHANGED:Playing"), received());
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		// The 1000 here is the duration set by the info provider.
		assertEquals(1000, service.getDuration());

		send(service.getPauseAction(), -1);
		assertEquals(Arrays.asList("STATE_CHANGED:Paused"), received());
		assertTrue(service.isPaused());
		// The play button resumes the paused track; a tapped row (resume reset) starts it over.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("STATE_CHANGED:Playing"), received());
		send(service.getPauseAction(), -1);
		service.setResumeRequested(false);
		send(service.getPlayAction(), 1);
		// The first broadcast of the restart is left unchecked; the four after it must match a
		// fresh start.
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Two", "STATE_CHANGED:Preparing",
				"STATE_CHANGED:Playing"), received().subList(1, 5));

		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), received());
		assertTrue(service.isStopped() && !service.hasTrack());
		// A stopped service holds no track and reports its position as -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList()
	{
		send(service.getPlayAction(), 1);
		// Next moves from index 1 to the stream at index 2; two Previous calls then step back from
		// 2 to 0.
		send(service.getNextAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying() && service.isStreaming());
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("One", service.getNowPlayingText());
	}

	@Test
	public void endOfTrackMovesOnByRepeatAndShuffleMode()
	{
		send(service.getPlayAction(), 2);
		// No repeat mode has been set yet, so finishing the last item stops playback.
		playToEnd();
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		playToEnd();
		assertTrue(service.isPlaying());
		assertEquals(2, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last index, 2, back to 0 when a track completes.
		playToEnd();
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());

		// Shuffled from the middle track, every track plays once before the list stops.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		send(service.getPlayAction(), 1);
		// The shuffle is made after row 1 starts playing; the loop records each index before its
		// track ends and stops once playback stops.
		playlist.shuffle();
		HashSet<Integer> played = new HashSet<>();
		while (service.isPlaying())
		{
			played.add(playlist.getCurrentIndex());
			playToEnd();
		}
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
	}

	@Test
	public void seekMovesThePositionAndTellsTheScreens()
	{
		send(service.getPlayAction(), 0);
		// Discards the broadcasts from starting playback, so only the seek's broadcast is
		// compared.
		received();
		service.seekTo(500);
		// Delivers the POSITION_CHANGED broadcast queued by seekTo.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("POSITION_CHANGED:500"), received());
		assertEquals(500, service.getPosition());
	}

	@Test
	public void aFailingTrackIsRetriedThenStopsWithAnError()
	{
		// Fails while playing: retried twice, then Stopped and ERROR.
		playlist = new Playlist.PlaylistExpander("radio", null)
				.expand(new String[] {BROKEN}, new String[] {"Broken"}, null, new String[] {"remote"}).build();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// Within one second, each attempt fails at 100 ms; three Preparing broadcasts mean the
		// first attempt plus two retries.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		List<String> got = received();
		assertEquals(3, got.stream().filter("STATE_CHANGED:Preparing"::equals).count());
		assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Broken"), got.subList(got.size() - 2, got.size()));

		// Cannot be opened at all: the same end.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("refused"));
		send(service.getPlayAction(), 0);
		got = received();
		assertEquals("ERROR:Unable to play Broken", got.get(got.size() - 1));
		// After the failure the service holds no track.
		assertFalse(service.hasTrack());
	}
}
