package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of a screen whose rows are a bundled track, the remote file {@link #REMOTE} and a live
 * stream, the last two on the loopback server.
 */
public abstract class AudioScreenRemoteJobsTest<T extends AndromoActivity> extends AudioScreenJobsTest<T>
{
	static final String REMOTE = LoopbackServer.URL + "/remote.wav";

	AudioScreenRemoteJobsTest(Class<T> screenClass, int titlesId)
	{
		super(screenClass, titlesId);
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		// start() returns at once if the server already runs; otherwise it waits while another run
		// holds the port.
		LoopbackServer.start();
	}

	/** The server is kept for the class and then let go, so runs in other worktrees can have it. */
	@AfterClass
	public static void stopServer()
	{
		LoopbackServer.stop();
	}

	@Test
	public void trackInfoOfTheRemoteFile()
	{
		screen.open();
		// This is keyed by the REMOTE string and set after open. Only the album is given, so the
		// artist section stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");
		screen.contextItem(1, TRACK_INFO);
		assertEquals(title(1), screen.trackInfo(R.id.title_text));
		assertEquals("Sholawat", screen.trackInfo(R.id.album_text));
		assertNull(screen.trackInfo(R.id.artist_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamFromItsStatusPage()
	{
		screen.open();
		// Row 2 is the live stream. Its track info is built from the status page the loopback
		// server serves.
		screen.contextItem(2, TRACK_INFO);
		screen.assertStationInfo(title(2));
		assertNull(screen.trackInfo(R.id.artist_text));
	}

	/** The bundled track's sounds are set, and the live stream is refused. */
	@Override
	@Test
	public void setAsRingtoneNotificationAndAlarmSound()
	{
		super.setAsRingtoneNotificationAndAlarmSound();
		T activity = screen.controller().get();
		// After the inherited checks, row 2 is refused with a toast that names the alarm sound.
		screen.contextItem(2, ALARM);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadDeleteAndCacheReachTheCacheService()
	{
		screen.open();
		assertDownloadDeleteAndCache(1, REMOTE);
	}
}
