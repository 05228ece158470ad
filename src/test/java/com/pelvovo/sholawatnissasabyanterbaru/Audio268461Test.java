package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio268461 (two bundled tracks), opened from the first screen with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio268461Test
{
	@Rule
	public final AudioScreenTestSupport<Audio268461> screen = new AudioScreenTestSupport<>(Audio268461.class);

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listsItsTracks()
	{
		screen.open();
		assertEquals("Track 1", screen.rowTitle(0));
		assertEquals("Track 2", screen.rowTitle(1));
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollow()
	{
		Audio268461 activity = screen.open();
		screen.clickRow(1);
		screen.advance(5500);

		assertTrue(screen.audio().isPlaying());
		assertEquals("Track 2", screen.audio().getCurrentItem().title);
		assertEquals("Track 2", screen.text(R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(AudioScreenTestSupport.TRACK_MILLIS, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 5000);
		assertEquals("0:05", screen.text(R.id.time_current));
		assertEquals("1:00", screen.text(R.id.time_total));
		assertTrue(screen.isVisible(R.id.pause));
		assertFalse(screen.isVisible(R.id.play));
	}

	@Test
	public void playPauseAndStopWithBlinkingWhilePaused()
	{
		screen.open();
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
		Audio268461 activity = screen.open();
		screen.clickRow(0);
		screen.click(R.id.next);
		assertEquals("Track 2", screen.text(R.id.track_title));
		assertTrue(screen.audio().isPlaying());
		screen.click(R.id.prev);
		assertEquals("Track 1", screen.text(R.id.track_title));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		screen.settle();
		assertEquals(30000, screen.audio().getPosition());
		assertEquals("0:30", screen.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuKeptAcrossARestart()
	{
		screen.open();
		screen.clickRow(0);
		assertFalse(screen.isLit(R.id.indicator_shuffle));
		screen.click(R.id.indicator_shuffle);
		screen.optionsItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio().getRepeatMode());

		screen.reopen();
		assertTrue(screen.isLit(R.id.indicator_shuffle));
		assertTrue(screen.isLit(R.id.indicator_repeat));
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

		screen.optionsItem(R.id.shuffle_mode_off);
		screen.click(R.id.indicator_repeat);
		assertFalse(screen.isLit(R.id.indicator_shuffle));
		assertFalse(screen.isLit(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.OFF, screen.audio().getRepeatMode());
	}

	@Test
	public void shareFromTheOptionsMenuAndARowsContextMenu()
	{
		Audio268461 activity = screen.open();
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), screen.sharedText());

		screen.contextItem(0, 4);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), screen.sharedText());
	}

	/** The text of a track-info section, or null when the section is hidden. */
	private String info(int textId)
	{
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(textId);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags()
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
		screen.open();
		screen.contextItem(1, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Track 2", info(R.id.title_text));
		assertEquals("Sabyan", info(R.id.artist_text));
		assertNull(info(R.id.album_text));
		assertEquals("Bundled tone, 660 Hz", info(R.id.description_text));
	}

	@Test
	public void ringtoneNotificationAndAlarmSounds()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.open();
		screen.contextItem(0, 1);
		screen.contextItem(1, 2);
		screen.contextItem(1, 3);
		assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	/** Picks a cache entry (group 11, 12 or 19) for the row, as the screen's handlers take them. */
	private void cacheItem(int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		screen.controller().get().onContextItemSelected(menu.add(group, position, 0, "cache"));
		screen.settle();
	}

	@Test
	public void downloadAndDeleteReachTheCacheService() throws Exception
	{
		// The service plays a version of this list that holds a remote track; the screen takes it on.
		String url = screen.serve("/remote.wav", "RIFF") + "/remote.wav";
		screen.audio().setPlaylist(new Playlist.PlaylistExpander("Audio268461/playlist_751157_495624_268461", null)
				.expand(new String[] {"track1.wav", url}, new String[] {"Track 1", "Remote"}, null, new String[] {"asset", "remote"})
				.build());
		screen.open();
		assertEquals("Remote", screen.rowTitle(1));

		cacheItem(1, 12);
		AudioCacheService cache = screen.service(AudioCacheService.class);
		assertTrue(cache.isCached(url));
		File file = new File(cache.getPath(url));
		assertTrue(file.exists());

		cacheItem(1, 19);
		assertFalse(cache.isCached(url));
		assertFalse(file.exists());

		cacheItem(1, 11);
		assertTrue(cache.isCached(url));
		assertTrue(file.exists());
	}
}
