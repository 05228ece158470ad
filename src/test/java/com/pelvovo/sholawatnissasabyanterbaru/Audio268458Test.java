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
import java.util.List;

import org.junit.Before;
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
 * Screen Audio268458, opened from the first screen: a bundled track, a remote file and a live
 * stream, the last two on the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio268458Test
{
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
	private static final int DOWNLOAD = 11, CACHE = 12, DELETE = 19;
	private static final String REMOTE = LoopbackServer.URL + "/remote.wav";

	@Rule
	public final AudioScreenTestSupport<Audio268458> screen = new AudioScreenTestSupport<>(Audio268458.class);

	private final Application app = RuntimeEnvironment.getApplication();
	private Audio268458 activity;

	@Before
	public void setUp() throws Exception
	{
		LoopbackServer.start();
		activity = screen.open();
	}

	private String rowTitle(int position)
	{
		return ((TextView) screen.row(position).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void listsItsTracks()
	{
		assertEquals("Track 1", rowTitle(0));
		assertEquals("Remote track", rowTitle(1));
		assertEquals("Live stream", rowTitle(2));
	}

	@Test
	public void tappedRowPlaysAndTheControlsFollow()
	{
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
		screen.advance(500);
		assertTrue(screen.isVisible(R.id.time_current));
	}

	@Test
	public void playPauseAndStopFromTheControls()
	{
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
		screen.optionsItem(R.id.stop);
		assertTrue(screen.audio().isStopped());
		assertTrue(screen.isVisible(R.id.play));
		assertEquals("0:00", screen.text(R.id.time_current));
		assertEquals("", screen.text(R.id.track_title));
	}

	@Test
	public void nextPreviousAndSeekFromTheControls()
	{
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

	private boolean isLit(int indicatorId)
	{
		Audio268458 shown = screen.controller().get();
		return ((ImageButton) shown.findViewById(indicatorId)).getColorFilter()
				.equals(((ImageButton) shown.findViewById(R.id.prev)).getColorFilter());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsKeptAcrossARestart()
	{
		assertFalse(isLit(R.id.indicator_shuffle));
		screen.click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

		screen.reopen();
		assertTrue(isLit(R.id.indicator_shuffle));
		assertTrue(isLit(R.id.indicator_repeat));
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shuffleAndRepeatFromTheOptionsMenuKeptAcrossARestart()
	{
		screen.clickRow(0);
		screen.optionsItem(R.id.shuffle_mode_on);
		screen.optionsItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio().getRepeatMode());

		screen.reopen();
		assertTrue(screen.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(isLit(R.id.indicator_repeat));
	}

	private String sharedText()
	{
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareFromTheOptionsMenuAndARowsContextMenu()
	{
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Remote track") + " " + REMOTE, sharedText());

		screen.contextItem(0, SHARE);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), sharedText());
	}

	/** The text of a section of the track-info dialog, or null when the section is hidden. */
	private String info(int textId)
	{
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(textId);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void trackInfoOfTheBundledFile()
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
		screen.contextItem(0, TRACK_INFO);
		assertEquals("Track 1", info(R.id.title_text));
		assertEquals("Sabyan", info(R.id.artist_text));
		assertEquals("Bundled tone, 440 Hz", info(R.id.description_text));
		assertNull(info(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfTheRemoteFile()
	{
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");
		screen.contextItem(1, TRACK_INFO);
		assertEquals("Remote track", info(R.id.title_text));
		assertEquals("Sholawat", info(R.id.album_text));
		assertNull(info(R.id.artist_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamFromItsStatusPage()
	{
		screen.contextItem(2, TRACK_INFO);
		String eol = System.getProperty("line.separator");
		assertEquals("Live stream" + eol + eol + "Ya Habibal Qolbi", info(R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + eol
				+ activity.getString(R.string.metadata_current_listeners, 12, 9) + eol
				+ activity.getString(R.string.metadata_peak_listeners, 40) + eol
				+ activity.getString(R.string.metadata_max_listeners, 100) + eol
				+ activity.getString(R.string.metadata_bitrate, 128), info(R.id.shoutcast_text));
		assertNull(info(R.id.artist_text));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSound()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.contextItem(0, RINGTONE);
		screen.contextItem(1, NOTIFICATION);
		screen.contextItem(0, ALARM);
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE) != null);
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
		assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT) != null);

		screen.contextItem(2, ALARM);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	/** Picks a context-menu group that the row menu does not list, as the screen's handler gets it. */
	private void pick(int position, int group)
	{
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, position, 0, ""));
		screen.settle();
	}

	/** AUTOPLAY of the cache service's last DOWNLOADED broadcast. */
	private boolean downloadedAutoplay()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; ; i--)
		{
			if ("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.DOWNLOADED".equals(sent.get(i).getAction()))
				return sent.get(i).getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
		}
	}

	@Test
	public void downloadCacheAndDeleteReachTheCacheService()
	{
		AudioCacheService cache = screen.service(AudioCacheService.class);
		pick(1, DOWNLOAD);
		File file = new File(cache.getPath(REMOTE));
		assertTrue(cache.isCached(REMOTE) && file.exists());
		assertTrue(downloadedAutoplay());

		pick(1, DELETE);
		assertFalse(cache.isCached(REMOTE) || file.exists());

		pick(1, CACHE);
		assertTrue(cache.isCached(REMOTE) && file.exists());
		assertFalse(downloadedAutoplay());
	}

	@Test
	public void noRefreshItemForItsListThatIsNotExpandable()
	{
		assertNull(screen.optionsMenu().findItem(R.id.refresh));
	}
}
