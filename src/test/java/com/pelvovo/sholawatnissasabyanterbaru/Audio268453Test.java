package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio268453 (two bundled tracks), opened from the first screen with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio268453Test
{
	@Rule
	public final AudioScreenTestSupport<Audio268453> screen = new AudioScreenTestSupport<>(Audio268453.class);

	@Test
	public void listsItsTracksWithoutARefreshItem()
	{
		screen.open();
		assertEquals("Track 1", screen.rowTitle(0));
		assertEquals("Track 2", screen.rowTitle(1));
		assertNull(screen.optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollow()
	{
		Audio268453 activity = screen.open();
		screen.clickRow(1);
		screen.advance(5500);
		assertEquals("Track 2", screen.audio().getCurrentItem().title);
		assertEquals("Track 2", screen.text(R.id.track_title));
		assertEquals(AudioScreenTestSupport.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:05", screen.text(R.id.time_current));
		assertEquals("1:00", screen.text(R.id.time_total));
		assertTrue(screen.isVisible(R.id.pause));
		assertFalse(screen.isVisible(R.id.play));
	}

	@Test
	public void pausedTimeBlinksUntilPlayOrStop()
	{
		screen.open();
		screen.click(R.id.play);
		screen.click(R.id.pause);
		assertTrue(screen.audio().isPaused());
		assertTrue(screen.isVisible(R.id.play));
		screen.advance(500);
		assertFalse(screen.isVisible(R.id.time_current));
		screen.advance(500);
		assertTrue(screen.isVisible(R.id.time_current));

		screen.advance(500);
		screen.click(R.id.play);
		assertTrue(screen.audio().isPlaying());
		screen.advance(500);
		assertTrue(screen.isVisible(R.id.time_current));

		screen.click(R.id.pause);
		screen.advance(500);
		screen.click(R.id.stop);
		assertTrue(screen.audio().isStopped());
		assertTrue(screen.isVisible(R.id.time_current));
		assertEquals("0:00", screen.text(R.id.time_current));
		assertEquals("", screen.text(R.id.track_title));
		screen.advance(500);
		assertTrue(screen.isVisible(R.id.time_current));
	}

	@Test
	public void nextPreviousAndSeek()
	{
		Audio268453 activity = screen.open();
		screen.clickRow(0);
		screen.click(R.id.next);
		assertEquals("Track 2", screen.text(R.id.track_title));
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
		screen.click(R.id.indicator_shuffle);
		screen.click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getRepeatMode());

		screen.reopen();
		assertTrue(screen.isLit(R.id.indicator_shuffle) && screen.isLit(R.id.indicator_repeat));
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		screen.optionsItem(R.id.shuffle_mode_off);
		screen.optionsItem(R.id.repeat_mode_all);
		assertFalse(screen.isLit(R.id.indicator_shuffle));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio().getRepeatMode());

		screen.reopen();
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shareFromTheOptionsMenuAndTheContextMenu()
	{
		Audio268453 activity = screen.open();
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), screen.sharedText());
		screen.contextItem(0, 4);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), screen.sharedText());
	}

	@Test
	public void trackInfoOfABundledFileShowsItsTags()
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");
		screen.open();
		screen.contextItem(0, 6);
		assertEquals("Track 1", screen.dialogText(R.id.title_text));
		assertEquals("Sholawat", screen.dialogText(R.id.album_text));
		assertNull(screen.dialogText(R.id.artist_text));
		assertEquals("Bundled tone, 440 Hz", screen.dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileThatCannotBeOpenedShowsTheItemsOwnText()
	{
		screen.open();
		// The screen takes a list with a file its folder lacks, as its playlist manager hands one over.
		Audio268453_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio268453/playlist_751157_495624_268453", null)
				.expand(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {"Not bundled"}, new String[] {"asset"}).build());
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		screen.settle();
		screen.contextItem(0, 6);
		assertEquals("Gone", screen.dialogText(R.id.title_text));
		assertEquals("Not bundled", screen.dialogText(R.id.description_text));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSound()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.open();
		screen.contextItem(0, 1);
		screen.contextItem(1, 2);
		screen.contextItem(0, 3);
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT) != null);
	}
}
