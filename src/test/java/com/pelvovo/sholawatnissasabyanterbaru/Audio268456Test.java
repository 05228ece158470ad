package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ImageButton;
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

/** Screen Audio268456 (two bundled tracks), opened from the first screen with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio268456Test
{
	@Rule
	public final AudioScreenTestSupport<Audio268456> screen = new AudioScreenTestSupport<>(Audio268456.class);

	@Test
	public void listsItsTracksWithoutARefreshItem()
	{
		screen.open();
		assertEquals("Track 1", ((TextView) screen.row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Track 2", ((TextView) screen.row(1).findViewById(R.id.row_title)).getText().toString());
		assertNull(screen.optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollow()
	{
		Audio268456 activity = screen.open();
		screen.clickRow(1);
		screen.advance(5500);
		assertEquals("Track 2", screen.audio().getCurrentItem().title);
		assertTrue(screen.audio().isPlaying());
		assertEquals("Track 2", screen.text(R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(AudioScreenTestSupport.TRACK_MILLIS, seekBar.getMax());
		assertEquals("0:05", screen.text(R.id.time_current));
		assertEquals("1:00", screen.text(R.id.time_total));
		assertTrue(screen.isVisible(R.id.pause));
		assertFalse(screen.isVisible(R.id.play));
	}

	@Test
	public void pausedTimeBlinksAndPlayingTimeStaysPut()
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
		for (int i = 0; i < 3; i++)
		{
			assertTrue(screen.isVisible(R.id.time_current));
			screen.advance(500);
		}

		screen.optionsItem(R.id.stop);
		assertTrue(screen.audio().isStopped());
		assertEquals("0:00", screen.text(R.id.time_current));
		assertEquals("", screen.text(R.id.track_title));
		screen.advance(500);
		assertTrue(screen.isVisible(R.id.time_current));
	}

	@Test
	public void nextPreviousAndSeek()
	{
		Audio268456 activity = screen.open();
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

	private boolean isLit(int indicatorId)
	{
		Audio268456 activity = screen.controller().get();
		return ((ImageButton) activity.findViewById(indicatorId)).getColorFilter()
				.equals(((ImageButton) activity.findViewById(R.id.prev)).getColorFilter());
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
		assertTrue(isLit(R.id.indicator_shuffle) && isLit(R.id.indicator_repeat));
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		screen.optionsItem(R.id.shuffle_mode_off);
		screen.optionsItem(R.id.repeat_mode_all);
		assertFalse(isLit(R.id.indicator_shuffle));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio().getRepeatMode());

		screen.reopen();
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	private String sharedText()
	{
		Intent send = shadowOf(screen.controller().get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareFromTheOptionsMenuAndTheContextMenu()
	{
		Audio268456 activity = screen.open();
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), sharedText());
		screen.contextItem(0, 4);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), sharedText());
	}

	private String info(int textId)
	{
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(textId);
		return text.getVisibility() == android.view.View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void trackInfoOfABundledFileShowsItsTags()
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
		screen.open();
		screen.contextItem(1, 6);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Track 2", info(R.id.title_text));
		assertEquals("Sabyan", info(R.id.artist_text));
		assertNull(info(R.id.album_text));
		assertEquals("Bundled tone, 660 Hz", info(R.id.description_text));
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

	/** Picks the context item of the group for the row, as the screen's handler gets it. */
	private void cacheItem(int group, int position)
	{
		MenuItem item = new ContextMenuBuilder(screen.controller().get()).add(group, position, 0, "");
		screen.controller().get().onContextItemSelected(item);
		screen.settle();
	}

	@Test
	public void downloadAndDeleteRequestsReachTheCacheService() throws Exception
	{
		String uri = screen.serve("/song.mp3", "not really audio") + "/song.mp3";
		screen.open();
		// The screen takes a list with a remote file as its playlist manager hands one over.
		Audio268456_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio268456/playlist_751157_495624_268456", null)
				.expand(new String[] {uri}, new String[] {"Remote"}, null, new String[] {"remote"}).build());
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		screen.settle();

		AudioCacheService cache = screen.service(AudioCacheService.class);
		cacheItem(12, 0);
		assertTrue(cache.isCached(uri));
		File file = new File(cache.getPath(uri));
		assertTrue(file.exists());
		cacheItem(11, 0);
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
		cacheItem(19, 0);
		assertFalse(cache.isCached(uri));
		assertFalse(file.exists());
	}
}
