package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio268464 (two bundled tracks), opened from the first screen with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio268464Test
{
	@Rule
	public final AudioScreenTestSupport<Audio268464> screen = new AudioScreenTestSupport<>(Audio268464.class);

	private String rowTitle(int position)
	{
		return ((TextView) screen.row(position).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void opensWithItsTracksListed()
	{
		screen.open();
		assertEquals("Track 1", rowTitle(0));
		assertEquals("Track 2", rowTitle(1));
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollow()
	{
		Audio268464 activity = screen.open();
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
	public void playPauseAndStopButtons()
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
	public void nextAndPreviousButtons()
	{
		screen.open();
		screen.clickRow(0);
		screen.click(R.id.next);
		assertEquals("Track 2", screen.text(R.id.track_title));
		assertTrue(screen.audio().isPlaying());
		screen.click(R.id.prev);
		assertEquals("Track 1", screen.text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		Audio268464 activity = screen.open();
		screen.clickRow(0);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		screen.settle();
		assertEquals(30000, screen.audio().getPosition());
		assertEquals("0:30", screen.text(R.id.time_current));
	}

	private boolean isLit(int indicatorId)
	{
		Audio268464 activity = screen.controller().get();
		return ((ImageButton) activity.findViewById(indicatorId)).getColorFilter()
				.equals(((ImageButton) activity.findViewById(R.id.prev)).getColorFilter());
	}

	@Test
	public void shuffleAndRepeatIndicatorsKeptAcrossARestart()
	{
		Audio268464 activity = screen.open();
		assertFalse(isLit(R.id.indicator_shuffle));
		screen.click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_repeat);
		screen.click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		screen.reopen();
		assertTrue(isLit(R.id.indicator_shuffle));
		assertTrue(isLit(R.id.indicator_repeat));
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shuffleAndRepeatFromTheOptionsMenu()
	{
		screen.open();
		screen.clickRow(0);
		screen.optionsItem(R.id.shuffle_mode_on);
		screen.optionsItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getRepeatMode());

		screen.reopen();
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		screen.optionsItem(R.id.shuffle_mode_off);
		assertFalse(isLit(R.id.indicator_shuffle));
	}

	private String sharedText()
	{
		Intent send = shadowOf(screen.controller().get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareFromTheOptionsMenuAndARowsContextMenu()
	{
		Audio268464 activity = screen.open();
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), sharedText());

		screen.contextItem(0, 4);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), sharedText());
	}

	@Test
	public void trackInfoOfABundledFileShowsItsTags()
	{
		Audio268464 activity = screen.open();
		// The screen opens a descriptor of its own, so the tags are given for any asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource source = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa Sabyan");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

		screen.contextItem(1, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Track 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Nissa Sabyan", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2018", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		assertEquals("Bundled tone, 660 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSound()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio268464 activity = screen.open();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++)
		{
			screen.contextItem(0, group);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]));
		}
	}

	@Test
	public void deleteFromTheContextItemHandlerReachesTheCache() throws IOException
	{
		Audio268464 activity = screen.open();
		AudioCacheService cache = screen.service(AudioCacheService.class);
		File file = File.createTempFile("track1", ".wav");
		cache.setPath("track1.wav", file.getPath());
		cache.setComplete("track1.wav", true);

		// Group 19 is the cached-file delete; the row's context menu does not offer it.
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(19, 0, 0, "delete"));
		screen.settle();
		assertFalse(file.exists());
		assertFalse(cache.isCached("track1.wav"));
	}

	@Test
	public void noRefreshItemForAListThatIsNotExpandable()
	{
		screen.open();
		assertNull(screen.optionsMenu().findItem(R.id.refresh));
	}
}
