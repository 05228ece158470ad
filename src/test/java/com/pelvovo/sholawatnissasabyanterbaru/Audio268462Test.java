package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screen Audio268462, whose list holds two bundled tracks, opened from the first screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio268462Test
{
	@Rule
	public final AudioScreenTestSupport<Audio268462> screen = new AudioScreenTestSupport<>(Audio268462.class);

	private Audio268462 activity;

	private String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks a context-menu action by its group for the row, also one that the menu does not list. */
	private void pick(int group, int row)
	{
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, row, 0, ""));
		screen.settle();
	}

	private String sharedText()
	{
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listsItsTracks()
	{
		activity = screen.open();
		assertEquals("Track 1", text(screen.row(0), R.id.row_title));
		assertEquals("Track 2", text(screen.row(1), R.id.row_title));
	}

	@Test
	public void tappingARowPlaysIt()
	{
		activity = screen.open();
		screen.clickRow(1);
		assertTrue(screen.audio().isPlaying());
		assertEquals("Track 2", screen.audio().getCurrentItem().title);
		assertEquals("Track 2", screen.text(R.id.track_title));
		assertTrue(screen.isVisible(R.id.pause));
	}

	@Test
	public void playPauseAndStopFollowTheService()
	{
		activity = screen.open();
		screen.click(R.id.play);
		assertTrue(screen.audio().isPlaying());
		assertEquals("Track 1", screen.text(R.id.track_title));
		assertEquals(AudioScreenTestSupport.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:00", screen.text(R.id.time_total));
		assertFalse(screen.isVisible(R.id.play));

		// While paused the elapsed time blinks; playing again shows it steadily.
		screen.click(R.id.pause);
		assertTrue(screen.audio().isPaused());
		assertTrue(screen.isVisible(R.id.play));
		screen.advance(500);
		assertFalse(screen.isVisible(R.id.time_current));
		screen.click(R.id.play);
		assertTrue(screen.audio().isPlaying());
		screen.advance(2000);
		assertTrue(screen.isVisible(R.id.time_current));
		int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
		assertTrue(progress >= 1000);
		assertEquals(TimeFormatter.format(progress), screen.text(R.id.time_current));

		screen.optionsItem(R.id.stop);
		assertTrue(screen.audio().isStopped());
		assertEquals("", screen.text(R.id.track_title));
		assertEquals("0:00", screen.text(R.id.time_current));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertTrue(screen.isVisible(R.id.play));
	}

	@Test
	public void nextPreviousAndSeekMoveThePlayer()
	{
		activity = screen.open();
		screen.clickRow(0);
		screen.click(R.id.next);
		assertEquals("Track 2", screen.text(R.id.track_title));
		screen.click(R.id.prev);
		assertEquals("Track 1", screen.text(R.id.track_title));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		screen.settle();
		assertEquals(30000, screen.audio().getPosition());
		assertEquals(30000, seekBar.getProgress());
		assertEquals("0:30", screen.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart()
	{
		activity = screen.open();
		screen.click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());
		screen.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getRepeatMode());
		screen.optionsItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio().getRepeatMode());

		activity = screen.reopen();
		Menu menu = screen.optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// The list holds no expandable entry, so there is nothing to refresh.
		assertNull(menu.findItem(R.id.refresh));
		screen.optionsItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audio().getShuffleMode());
	}

	@Test
	public void sharesThePlayingTrackAndARow()
	{
		activity = screen.open();
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), sharedText());
		screen.contextItem(0, 4);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), sharedText());
	}

	@Test
	public void showsTheTagsOfABundledTrack()
	{
		// Every file the screen opens stands for the one tagged source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"Nissa Sabyan");
		activity = screen.open();
		screen.contextItem(0, 6);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track 1", text(info, R.id.title_text));
		assertEquals("Nissa Sabyan", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("Bundled tone, 440 Hz", text(info, R.id.description_text));
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = screen.open();
		// The first time, the screen asks for storage access and goes on once it is granted.
		screen.contextItem(0, 1);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		screen.settle();
		screen.contextItem(1, 2);
		screen.contextItem(0, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void deleteReachesTheCacheAndBundledTracksAreNotDownloaded() throws Exception
	{
		activity = screen.open();
		AudioCacheService cache = screen.service(AudioCacheService.class);
		File file = new File(cache.generateFileName("track1.wav"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		cache.setPath("track1.wav", file.getPath());
		cache.setComplete("track1.wav", true);

		pick(11, 1);
		pick(12, 1);
		assertFalse(cache.contains("track2.wav"));
		pick(19, 0);
		assertFalse(file.exists());
		assertFalse(cache.isCached("track1.wav"));
	}
}
