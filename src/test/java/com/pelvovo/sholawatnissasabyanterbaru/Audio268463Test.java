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
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen Audio268463 (two bundled tracks), opened from the first screen with its services running.
 * A remote file and a live stream on 127.0.0.1 reach it as the playlist manager hands over a
 * loaded list.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio268463Test
{
	@Rule
	public final AudioScreenTestSupport<Audio268463> screen = new AudioScreenTestSupport<>(Audio268463.class);

	private final Application app = RuntimeEnvironment.getApplication();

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
		assertNull(screen.optionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollow()
	{
		Audio268463 activity = screen.open();
		screen.clickRow(1);
		screen.advance(5000);

		assertEquals("Track 2", screen.audio().getCurrentItem().title);
		assertEquals("Track 2", screen.text(R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(AudioScreenTestSupport.TRACK_MILLIS, seekBar.getMax());
		// The bar and time are polled once a second.
		assertTrue(seekBar.getProgress() > 4000 && seekBar.getProgress() <= screen.audio().getPosition());
		assertEquals(TimeFormatter.format(seekBar.getProgress()), screen.text(R.id.time_current));
		assertEquals("1:00", screen.text(R.id.time_total));
		assertTrue(screen.isVisible(R.id.pause));
		assertFalse(screen.isVisible(R.id.play));
	}

	@Test
	public void playPauseStopAndTheTimeBlinksWhilePaused()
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
	public void nextPreviousAndSeek()
	{
		Audio268463 activity = screen.open();
		screen.clickRow(0);
		screen.click(R.id.next);
		assertEquals("Track 2", screen.text(R.id.track_title));
		screen.click(R.id.prev);
		assertEquals("Track 1", screen.text(R.id.track_title));
		assertTrue(screen.audio().isPlaying());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		screen.settle();
		assertEquals(30000, screen.audio().getPosition());
		assertEquals("0:30", screen.text(R.id.time_current));
	}

	private boolean isLit(int indicatorId)
	{
		Audio268463 activity = screen.controller().get();
		return ((ImageButton) activity.findViewById(indicatorId)).getColorFilter()
				.equals(((ImageButton) activity.findViewById(R.id.prev)).getColorFilter());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsKeptAcrossARestart()
	{
		Audio268463 activity = screen.open();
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
	public void shuffleAndRepeatFromTheOptionsMenuKeptAcrossARestart()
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
		Audio268463 activity = screen.open();
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), sharedText());

		screen.contextItem(0, 4);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), sharedText());
	}

	/** The text of a section of the track-info dialog, or null when the section is hidden. */
	private String info(int textId)
	{
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(textId);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void bundledTrackInfoShowsItsTags()
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
		ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		screen.open();
		screen.contextItem(1, 6);
		assertEquals("Track 2", info(R.id.title_text));
		assertEquals("Sabyan", info(R.id.artist_text));
		assertNull(info(R.id.album_text));
		assertEquals("2018", info(R.id.year_text));
		assertEquals("Bundled tone, 660 Hz", info(R.id.description_text));
	}

	/**
	 * Hands the screen a list as its playlist manager does after loading one: the bundled track 1,
	 * a remote file (row 1) and a live stream (row 2) at the server.
	 */
	private Audio268463 openWithRemoteTracks(String server)
	{
		Audio268463 activity = screen.open();
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander("Audio268463/playlist_751157_495624_268463", null);
		list.expand(new String[] {"track1.wav", server + "/remote.wav", server + "/;stream"},
				new String[] {"Track 1", "Remote", "Radio"}, new String[] {"", "A remote file", "Live"},
				new String[] {"asset", "remote", "stream"});
		Audio268463_PlaylistManager.setCurrentPlaylist(list.build());
		app.sendBroadcast(new Intent(Audio268463_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
		screen.settle();
		return activity;
	}

	@Test
	public void remoteFileAndLiveStreamInfo() throws Exception
	{
		String server = screen.serve("/7.html", "<html><body>12,1,40,100,9,128,Ya Habibal Qolbi</body></html>");
		ShadowMediaMetadataRetriever.addMetadata(server + "/remote.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		Audio268463 activity = openWithRemoteTracks(server);

		screen.contextItem(1, 6);
		assertEquals("Remote", info(R.id.title_text));
		assertEquals("Live", info(R.id.album_text));
		assertNull(info(R.id.shoutcast_text));

		// Robolectric prepares a managed dialog only when it creates it.
		activity.removeDialog(2);
		screen.contextItem(2, 6);
		String separator = System.getProperty("line.separator");
		assertEquals("Radio" + separator + separator + "Ya Habibal Qolbi", info(R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + separator
				+ activity.getString(R.string.metadata_current_listeners, 12, 9) + separator
				+ activity.getString(R.string.metadata_peak_listeners, 40) + separator
				+ activity.getString(R.string.metadata_max_listeners, 100) + separator
				+ activity.getString(R.string.metadata_bitrate, 128), info(R.id.shoutcast_text));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSound()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.open();
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		for (int group = 1; group <= 3; group++)
		{
			screen.contextItem(0, group);
			assertTrue(Settings.System.getString(app.getContentResolver(), settings[group - 1]) != null);
		}
	}

	/** Picks a row's cache entry, of a group that the row's context menu does not list. */
	private void cacheItem(int position, int group)
	{
		screen.controller().get().onContextItemSelected(new ContextMenuBuilder(app).add(group, position, 0, ""));
		screen.settle();
	}

	@Test
	public void downloadAndDeleteRequestsReachTheCacheService() throws Exception
	{
		String server = screen.serve("/remote.wav", "RIFF audio");
		String remote = server + "/remote.wav";
		openWithRemoteTracks(server);
		AudioCacheService cache = screen.service(AudioCacheService.class);

		cacheItem(1, 12);
		assertTrue(cache.isCached(remote));
		File file = new File(cache.getPath(remote));
		assertTrue(file.exists());

		cacheItem(1, 19);
		assertFalse(cache.isCached(remote));
		assertFalse(file.exists());

		cacheItem(1, 11);
		assertTrue(cache.isCached(remote) && file.exists());
		cacheItem(2, 11);
		assertFalse(cache.contains(server + "/;stream"));
	}
}
