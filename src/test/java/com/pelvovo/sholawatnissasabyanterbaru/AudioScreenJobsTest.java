/*
 * Holds the shared audio-screen tests as an abstract Robolectric base. Each subclass passes its
 * screen class and the string-array id of its track titles. The AudioScreenTestSupport rule opens
 * the screen from MainActivity, drives taps, menus and time, and runs queued work until nothing is
 * left. The tests then check the AudioService state, the screen's views, toasts, shares, dialogs
 * and default sounds. assertDownloadDeleteAndCache is not a test itself; a subclass calls it with
 * a remote row and that row's address.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every audio screen has, one test each, run by each screen's test class on its own
 * screen, opened from the first screen with its services running. Row 0 is a bundled track.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobsTest<T extends AndromoActivity>
{
	/**
	 * Context-menu group ids as the screen's handler receives them; contextItem picks a row's
	 * entry by its group, so these must match the groups the row's menu adds.
	 */
	static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
	/**
	 * These groups are not listed in a row's menu, so pickContextItem builds an item with the
	 * group and hands it to the screen directly.
	 */
	static final int DOWNLOAD = 11, CACHE = 12, DELETE = 19;

	/**
	 * Must be public for JUnit. Before each test, before() sets every track to 60 s, queues
	 * AsyncTasks on a paused executor and registers the AudioService binder. After each test,
	 * after() stops the servers and drops any tasks still queued.
	 */
	@Rule
	public final AudioScreenTestSupport<T> screen;

	/**
	 * Resource id of the string array that titles() reads; it must list the same titles, in the
	 * same order, as the screen's rows.
	 */
	private final int titlesId;

	/** The screen, and the string array of the titles in its track data. */
	AudioScreenJobsTest(Class<T> screenClass, int titlesId)
	{
		// JUnit builds a new instance for each test, so every test gets a fresh rule with no
		// services or screen yet.
		screen = new AudioScreenTestSupport<>(screenClass);
		this.titlesId = titlesId;
	}

	/** The titles the screen lists, in order. */
	String[] titles()
	{
		return RuntimeEnvironment.getApplication().getResources().getStringArray(titlesId);
	}

	String title(int position)
	{
		return titles()[position];
	}

	SeekBar seekBar()
	{
		// Reads from the controller's current activity, so after reopen() it finds the new
		// screen's bar.
		return (SeekBar) screen.controller().get().findViewById(R.id.seekbar);
	}

	@Test
	public void listsItsTracks()
	{
		T activity = screen.open();
		String[] titles = titles();
		// The list holds exactly one row per title, so the count and the row-by-row titles must
		// both match.
		assertEquals(titles.length, ((ListView) activity.findViewById(R.id.recycler)).getCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], screen.rowTitle(i));
	}

	/** A list without an expandable entry has nothing to refresh. */
	@Test
	public void refreshOnlyForAnExpandableList()
	{
		screen.open();
		assertNull(screen.optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollow()
	{
		screen.open();
		screen.clickRow(1);
		// advance() runs the main looper for 5500 ms and then settles, so playback has moved past
		// 5.5 s.
		screen.advance(5500);
		assertTrue(screen.audio().isPlaying());
		assertEquals(title(1), screen.audio().getCurrentItem().title);
		assertEquals(title(1), screen.text(R.id.track_title));
		// The bar's maximum is the track length, 60000 ms, which before() sets for every source.
		assertEquals(AudioScreenTestSupport.TRACK_MILLIS, seekBar().getMax());
		// The bar and the time are polled once a second, so they trail playback by less than that.
		int position = screen.audio().getPosition(), progress = seekBar().getProgress();
		// With position 5500, progress must lie in (4500, 5500]: it is never ahead of playback and
		// at most one poll behind.
		assertTrue(progress + " at " + position, position >= 5500 && progress > position - 1000 && progress <= position);
		assertEquals(TimeFormatter.format(progress), screen.text(R.id.time_current));
		// 60000 ms is shown as "1:00".
		assertEquals("1:00", screen.text(R.id.time_total));
		assertTrue(screen.isVisible(R.id.pause));
		assertFalse(screen.isVisible(R.id.play));
	}

	@Test
	public void playPauseAndStopWithTheTimeBlinkingWhilePaused()
	{
		screen.open();
		// With no row chosen, play starts row 0.
		screen.click(R.id.play);
		assertTrue(screen.audio().isPlaying());
		assertEquals(title(0), screen.text(R.id.track_title));
		assertFalse(screen.isVisible(R.id.play));

		screen.click(R.id.pause);
		assertTrue(screen.audio().isPaused());
		assertTrue(screen.isVisible(R.id.play));
		// The time blinks every 500 ms while paused: hidden at 500, shown at 1000, hidden again at
		// 1500.
		screen.advance(500);
		assertFalse(screen.isVisible(R.id.time_current));
		screen.advance(500);
		assertTrue(screen.isVisible(R.id.time_current));
		screen.advance(500);

		// Playing again while the time is hidden shows it steadily.
		assertFalse(screen.isVisible(R.id.time_current));
		screen.click(R.id.play);
		assertTrue(screen.audio().isPlaying());
		// Three checks over 1500 ms would catch any blink, since each half-period is 500 ms.
		for (int i = 0; i < 3; i++)
		{
			assertTrue(screen.isVisible(R.id.time_current));
			screen.advance(500);
		}

		// Stopping while the time is hidden shows it; the blinking may go on from where it was.
		screen.click(R.id.pause);
		screen.advance(500);
		// The blink phase after this pause is not fixed, so if the time is still shown, one more
		// half-period hides it before stop is tested.
		if (screen.isVisible(R.id.time_current))
			screen.advance(500);
		assertFalse(screen.isVisible(R.id.time_current));
		screen.click(R.id.stop);
		assertStopped();
		screen.advance(500);
		// Half a second after stop the time is still shown, so stopping ends the blinking.
		assertTrue(screen.isVisible(R.id.time_current));

		screen.click(R.id.play);
		// The options-menu stop must leave the same stopped state as the stop button.
		screen.optionsItem(R.id.stop);
		assertStopped();
	}

	private void assertStopped()
	{
		assertTrue(screen.audio().isStopped());
		assertTrue(screen.isVisible(R.id.play));
		assertTrue(screen.isVisible(R.id.time_current));
		assertEquals("0:00", screen.text(R.id.time_current));
		assertEquals(0, seekBar().getProgress());
		assertEquals("", screen.text(R.id.track_title));
	}

	@Test
	public void nextPreviousAndSeek()
	{
		screen.open();
		screen.clickRow(0);
		screen.click(R.id.next);
		assertEquals(title(1), screen.text(R.id.track_title));
		screen.click(R.id.prev);
		assertEquals(title(0), screen.text(R.id.track_title));
		assertTrue(screen.audio().isPlaying());

		// Calls the bar's listener with fromUser true, as a drag would; settle() lets the service
		// seek before the checks.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
		screen.settle();
		assertEquals(30000, screen.audio().getPosition());
		assertEquals(30000, seekBar().getProgress());
		assertEquals("0:30", screen.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuKeptAcrossARestart()
	{
		T activity = screen.open();
		screen.clickRow(0);
		// Both indicators start unlit.
		assertFalse(screen.isLit(R.id.indicator_shuffle) || screen.isLit(R.id.indicator_repeat));
		screen.click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Each tap on the repeat indicator moves OFF to ONE_TRACK to ALL_TRACKS to OFF, with a
		// toast for each; shuffle is a single tap to on.
		screen.click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getRepeatMode());
		screen.click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio().getRepeatMode());

		// The screen is destroyed and opened again, so lit indicators and checked menu items show
		// that both modes outlast the screen.
		screen.reopen();
		assertTrue(screen.isLit(R.id.indicator_shuffle) && screen.isLit(R.id.indicator_repeat));
		Menu menu = screen.optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
		screen.optionsItem(R.id.shuffle_mode_off);
		screen.optionsItem(R.id.repeat_mode_single);
		assertFalse(screen.isLit(R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getRepeatMode());

		screen.reopen();
		menu = screen.optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
		screen.optionsItem(R.id.shuffle_mode_on);
		screen.optionsItem(R.id.repeat_mode_all);
		assertTrue(screen.isLit(R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio().getRepeatMode());
		screen.click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isLit(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.OFF, screen.audio().getRepeatMode());
	}

	/** Shares the playing track (a remote file with its address) and a row. */
	@Test
	public void shareFromTheOptionsMenuAndARowsContextMenu()
	{
		T activity = screen.open();
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		AudioItem playing = screen.audio().getCurrentItem();
		// A remote track's share text gets a space and its uri after the title; a bundled track's
		// text has the title alone.
		assertEquals(activity.getString(R.string.listening_to, title(1)) + (playing.isRemote() ? " " + playing.uri : ""),
				screen.sharedText());
		// The row's share uses that row's title, row 0 here, not the playing track's.
		screen.contextItem(0, SHARE);
		assertEquals(activity.getString(R.string.listening_to, title(0)), screen.sharedText());
	}

	@Test
	public void trackInfoOfABundledFileShowsProgressThenItsTags()
	{
		// Every file the screen opens stands for the one tagged source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		// Every file descriptor the retriever opens maps to the "bundled" source, so the artist
		// and year registered for that key are what it reads.
		DataSource bundled = DataSource.toDataSource("bundled");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		T activity = screen.open();
		// Holding tasks keeps the lookup queued, so the progress dialog is still the latest
		// dialog.
		screen.holdTasks(true);
		screen.contextItem(0, TRACK_INFO);
		assertEquals(activity.getString(R.string.getting_track_info),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

		screen.holdTasks(false);
		// Releasing the hold and settling runs the lookup, which replaces the progress dialog with
		// the track-info AlertDialog.
		screen.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(title(0), screen.trackInfo(R.id.title_text));
		assertEquals("Sabyan", screen.trackInfo(R.id.artist_text));
		// No album tag was registered, so that section is hidden and trackInfo returns null.
		assertNull(screen.trackInfo(R.id.album_text));
		assertEquals("2018", screen.trackInfo(R.id.year_text));
		assertEquals("Bundled tone, 440 Hz", screen.trackInfo(R.id.description_text));
		assertNull(screen.trackInfo(R.id.shoutcast_text));
	}

	/** The first time, the screen asks for storage access, and goes on once it is granted. */
	@Test
	public void setAsRingtoneNotificationAndAlarmSound()
	{
		// External storage is reported mounted before the screen opens and the ringtone job runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		T activity = screen.open();
		screen.contextItem(0, RINGTONE);
		// The first ringtone request asks for write access; the test grants it and passes the
		// result back as the system would.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Settling lets the ringtone job go on once access is granted.
		screen.settle();
		// Access is now granted, so the notification and alarm jobs run at once.
		screen.contextItem(1, NOTIFICATION);
		screen.contextItem(0, ALARM);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	/**
	 * Picks the row's DOWNLOAD (11), DELETE (19) and CACHE (12) entries, as the screen's handler
	 * gets them, and checks that each reaches the cache service for the remote file at uri.
	 */
	void assertDownloadDeleteAndCache(int position, String uri)
	{
		// The same service instance that settle() hands started intents to, so its cache state is
		// what the jobs changed.
		AudioCacheService cache = screen.service(AudioCacheService.class);
		screen.pickContextItem(position, DOWNLOAD);
		File file = new File(cache.getPath(uri));
		assertTrue(cache.isCached(uri) && file.exists());
		// downloadedAutoplay reads the newest DOWNLOADED broadcast: a DOWNLOAD is sent with
		// autoplay on, a CACHE later with it off.
		assertTrue(screen.downloadedAutoplay());

		screen.pickContextItem(position, DELETE);
		// DELETE clears both the cache record and the file on disk.
		assertFalse(cache.isCached(uri) || file.exists());

		screen.pickContextItem(position, CACHE);
		assertTrue(cache.isCached(uri) && file.exists());
		assertFalse(screen.downloadedAutoplay());
	}
}
