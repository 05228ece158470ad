package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen Audio268465 (two bundled tracks), opened from the first screen with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio268465Test
{
	@Rule
	public final AudioScreenTestSupport<Audio268465> screen = new AudioScreenTestSupport<>(Audio268465.class);

	@Test
	public void opensWithItsTracksListed()
	{
		screen.open();
		assertEquals("Track 1", screen.rowTitle(0));
		assertEquals("Track 2", screen.rowTitle(1));
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollow()
	{
		Audio268465 activity = screen.open();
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
		screen.optionsItem(R.id.stop);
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
		Audio268465 activity = screen.open();
		screen.clickRow(0);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		screen.settle();
		assertEquals(30000, screen.audio().getPosition());
		assertEquals("0:30", screen.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatIndicatorsKeptAcrossARestart()
	{
		screen.open();
		assertFalse(screen.isLit(R.id.indicator_shuffle));
		screen.click(R.id.indicator_shuffle);
		assertEquals(screen.controller().get().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_repeat);
		screen.click(R.id.indicator_repeat);
		assertEquals(screen.controller().get().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		screen.reopen();
		assertTrue(screen.isLit(R.id.indicator_shuffle));
		assertTrue(screen.isLit(R.id.indicator_repeat));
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
		assertFalse(screen.isLit(R.id.indicator_shuffle));
	}

	@Test
	public void shareFromTheOptionsMenuAndARowsContextMenu()
	{
		Audio268465 activity = screen.open();
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), screen.sharedText());

		screen.contextItem(0, 4);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), screen.sharedText());
	}

	@Test
	public void noRefreshItemForAListThatIsNotExpandable()
	{
		screen.open();
		assertNull(screen.optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void withoutAPlaylistNextShowsTheError()
	{
		// The playlist manager is busy loading, so the screen waits for its broadcast.
		RuntimeEnvironment.getApplication().getSharedPreferences(Audio268465_PlaylistManager.ACTION_PACKAGE, 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		Audio268465 activity = screen.open();
		screen.click(R.id.next);
		assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}
}
