package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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

/** The jobs of screen Audio268460, whose list holds two bundled tracks, opened from the first screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio268460Test
{
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

	@Rule
	public final AudioScreenTestSupport<Audio268460> screen = new AudioScreenTestSupport<>(Audio268460.class);

	private Audio268460 activity;

	@Before
	public void setUp()
	{
		activity = screen.open();
	}

	private String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private SeekBar seekBar()
	{
		return (SeekBar) activity.findViewById(R.id.seekbar);
	}

	@Test
	public void listsItsTracks()
	{
		assertEquals("Track 1", screen.rowTitle(0));
		assertEquals("Track 2", screen.rowTitle(1));
	}

	@Test
	public void tappingARowPlaysIt()
	{
		screen.clickRow(1);
		assertTrue(screen.audio().isPlaying());
		assertEquals("Track 2", screen.audio().getCurrentItem().title);
		assertEquals("Track 2", screen.text(R.id.track_title));
		assertTrue(screen.isVisible(R.id.pause));
	}

	@Test
	public void playPauseAndStopFollowTheService()
	{
		screen.click(R.id.play);
		assertTrue(screen.audio().isPlaying());
		assertEquals("Track 1", screen.text(R.id.track_title));
		assertEquals(AudioScreenTestSupport.TRACK_MILLIS, seekBar().getMax());
		assertEquals("1:00", screen.text(R.id.time_total));
		assertFalse(screen.isVisible(R.id.play));

		// While paused the elapsed time blinks; playing again shows it steadily.
		screen.click(R.id.pause);
		assertTrue(screen.audio().isPaused());
		assertTrue(screen.isVisible(R.id.play));
		screen.advance(500);
		assertFalse(screen.isVisible(R.id.time_current));
		screen.click(R.id.play);
		screen.advance(2000);
		assertTrue(screen.isVisible(R.id.time_current));
		assertEquals(TimeFormatter.format(seekBar().getProgress()), screen.text(R.id.time_current));

		screen.optionsItem(R.id.stop);
		assertTrue(screen.audio().isStopped());
		assertEquals("", screen.text(R.id.track_title));
		assertEquals("0:00", screen.text(R.id.time_current));
		assertEquals(0, seekBar().getProgress());
		assertTrue(screen.isVisible(R.id.play));
	}

	@Test
	public void nextPreviousAndSeekMoveThePlayer()
	{
		screen.clickRow(0);
		screen.click(R.id.next);
		assertEquals("Track 2", screen.text(R.id.track_title));
		screen.click(R.id.prev);
		assertEquals("Track 1", screen.text(R.id.track_title));

		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
		screen.settle();
		assertEquals(30000, screen.audio().getPosition());
		assertEquals("0:30", screen.text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart()
	{
		assertFalse(screen.isLit(R.id.indicator_shuffle));
		screen.click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audio().getShuffleMode());
		screen.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audio().getRepeatMode());
		screen.optionsItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audio().getRepeatMode());

		activity = screen.reopen();
		assertTrue(screen.isLit(R.id.indicator_shuffle));
		assertTrue(screen.isLit(R.id.indicator_repeat));
		Menu menu = screen.optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		screen.optionsItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audio().getShuffleMode());
	}

	@Test
	public void sharesThePlayingTrackAndARow()
	{
		screen.clickRow(1);
		screen.optionsItem(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), screen.sharedText());
		screen.contextItem(0, SHARE);
		assertEquals(activity.getString(R.string.listening_to, "Track 1"), screen.sharedText());
	}

	@Test
	public void showsTheTagsOfABundledTrack()
	{
		// Every file the screen opens stands for the one tagged source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), MediaMetadataRetriever.METADATA_KEY_ALBUM,
				"Sholawat");
		screen.contextItem(1, TRACK_INFO);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track 2", text(info, R.id.title_text));
		assertEquals("Sholawat", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Bundled tone, 660 Hz", text(info, R.id.description_text));
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSound()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The first time, the screen asks for storage access and goes on once it is granted.
		screen.contextItem(0, RINGTONE);
		assertEquals(RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		screen.settle();
		screen.contextItem(1, NOTIFICATION);
		screen.contextItem(0, ALARM);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void hasNoRefreshForItsListThatIsNotExpandable()
	{
		assertNull(screen.optionsMenu().findItem(R.id.refresh));
	}
}
