package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen Audio268464, opened from the first screen: a bundled track and a playlist on the loopback
 * server, which its playlist manager expands into a remote file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio268464Test
{
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
	private static final int DOWNLOAD = 11, CACHE = 12, DELETE = 19;
	private static final String REMOTE = LoopbackServer.URL + "/remote.wav";

	@Rule
	public final AudioScreenTestSupport<Audio268464> screen = new AudioScreenTestSupport<>(Audio268464.class);

	private final Application app = RuntimeEnvironment.getApplication();
	private Audio268464 activity;

	@Before
	public void setUp() throws Exception
	{
		LoopbackServer.start();
	}

	@After
	public void tearDown()
	{
		LoopbackServer.failing = false;
	}

	/** The server is kept for the class and then let go, so runs in other worktrees can have it. */
	@AfterClass
	public static void stopServer()
	{
		LoopbackServer.stop();
	}

	@Test
	public void listsItsTracksAsItsPlaylistManagerExpandsThem()
	{
		activity = screen.open();
		assertEquals("Track 1", screen.rowTitle(0));
		assertEquals("Remote track", screen.rowTitle(1));
		assertEquals("Live stream", screen.rowTitle(2));
	}

	@Test
	public void refreshExpandsTheListAgain()
	{
		LoopbackServer.failing = true;
		activity = screen.open();
		assertEquals(0, ((ListView) activity.findViewById(R.id.recycler)).getCount());

		LoopbackServer.failing = false;
		screen.optionsItem(R.id.refresh);
		assertEquals("Remote track", screen.rowTitle(1));
		assertEquals(PlaylistStatus.SAVED, Audio268464_PlaylistManager.readStatus(activity));
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollow()
	{
		activity = screen.open();
		screen.clickRow(1);
		screen.advance(5500);
		assertTrue(screen.audio().isPlaying());
		assertEquals(REMOTE, screen.audio().getCurrentItem().uri);
		assertEquals("Remote track", screen.text(R.id.track_title));
		assertEquals(AudioScreenTestSupport.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:05", screen.text(R.id.time_current));
		assertEquals("1:00", screen.text(R.id.time_total));
		assertTrue(screen.isVisible(R.id.pause));
		assertFalse(screen.isVisible(R.id.play));
	}

	@Test
	public void playPauseAndStopButtons()
	{
		activity = screen.open();
		screen.click(R.id.play);
		assertTrue(screen.audio().isPlaying());
		assertEquals("Track 1", screen.text(R.id.track_title));

		screen.click(R.id.pause);
		assertTrue(screen.audio().isPaused());
		assertTrue(screen.isVisible(R.id.play));
		screen.advance(500);
		assertFalse(screen.isVisible(R.id.time_current));
		screen.advance(500);
		assertTrue(screen.isVisible(R.id.time_current));

		screen.click(R.id.play);
		assertTrue(screen.audio().isPlaying());
		screen.click(R.id.stop);
		assertTrue(screen.audio().isStopped());
		assertTrue(screen.isVisible(R.id.play));
		assertEquals("0:00", screen.text(R.id.time_current));
		assertEquals("", screen.text(R.id.track_title));
	}

	@Test
	public void nextPreviousAndSeekFromTheControls()
	{
		activity = screen.open();
		screen.clickRow(0);
		screen.click(R.id.next);
		assertEquals("Remote track", screen.text(R.id.track_title));
		screen.click(R.id.prev);
		assertEquals("Track 1", screen.text(R.id.track_title));
		assertTrue(screen.audio().isPlaying());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		screen.settle();
		assertEquals(30000, screen.audio().getPosition());
		assertEquals("0:30", screen.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsKeptAcrossARestart()
	{
		activity = screen.open();
		assertFalse(screen.isLit(R.id.indicator_shuffle));
		screen.click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_repeat);
		screen.click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		screen.reopen();
		assertTrue(screen.isLit(R.id.indicator_shuffle));
		assertTrue(screen.isLit(R.id.indicator_repeat));
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shuffleAndRepeatFromTheOptionsMenuKeptAcrossARestart()
	{
		activity = screen.open();
		screen.clickRow(0);
		screen.optionsItem(R.id.shuffle_mode_on);
		screen.optionsItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getRepeatMode());

		screen.reopen();
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		screen.optionsItem(R.id.shuffle_mode_off);
		assertFalse(screen.isLit(R.id.indicator_shuffle));
	}

	@Test
	public void shareFromTheOptionsMenuAndARowsContextMenu()
	{
		activity = screen.open();
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Remote track") + " " + REMOTE, screen.sharedText());

		screen.contextItem(0, SHARE);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), screen.sharedText());
	}

	@Test
	public void trackInfoOfTheBundledFile()
	{
		activity = screen.open();
		// The screen opens a descriptor of its own, so the tags are given for any asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource source = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa Sabyan");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

		screen.contextItem(0, TRACK_INFO);
		assertEquals("Track 1", screen.trackInfo(R.id.title_text));
		assertEquals("Nissa Sabyan", screen.trackInfo(R.id.artist_text));
		assertEquals("2018", screen.trackInfo(R.id.year_text));
		assertEquals("Bundled tone, 440 Hz", screen.trackInfo(R.id.description_text));
	}

	@Test
	public void trackInfoOfTheRemoteFile()
	{
		activity = screen.open();
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");
		screen.contextItem(1, TRACK_INFO);
		assertEquals("Remote track", screen.trackInfo(R.id.title_text));
		assertEquals("Sholawat", screen.trackInfo(R.id.album_text));
		assertNull(screen.trackInfo(R.id.artist_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamFromItsStatusPage()
	{
		activity = screen.open();
		screen.contextItem(2, TRACK_INFO);
		String eol = System.getProperty("line.separator");
		assertEquals("Live stream" + eol + eol + "Ya Habibal Qolbi", screen.trackInfo(R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + eol
				+ activity.getString(R.string.metadata_current_listeners, 12, 9) + eol
				+ activity.getString(R.string.metadata_peak_listeners, 40) + eol
				+ activity.getString(R.string.metadata_max_listeners, 100) + eol
				+ activity.getString(R.string.metadata_bitrate, 128), screen.trackInfo(R.id.shoutcast_text));
		assertNull(screen.trackInfo(R.id.artist_text));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSound()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity = screen.open();
		screen.contextItem(0, RINGTONE);
		screen.contextItem(1, NOTIFICATION);
		screen.contextItem(0, ALARM);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadCacheAndDeleteReachTheCacheService()
	{
		activity = screen.open();
		AudioCacheService cache = screen.service(AudioCacheService.class);
		screen.pickContextItem(1, DOWNLOAD);
		File file = new File(cache.getPath(REMOTE));
		assertTrue(cache.isCached(REMOTE) && file.exists());
		assertTrue(screen.downloadedAutoplay());

		screen.pickContextItem(1, DELETE);
		assertFalse(cache.isCached(REMOTE) || file.exists());

		screen.pickContextItem(1, CACHE);
		assertTrue(cache.isCached(REMOTE) && file.exists());
		assertFalse(screen.downloadedAutoplay());
	}
}
