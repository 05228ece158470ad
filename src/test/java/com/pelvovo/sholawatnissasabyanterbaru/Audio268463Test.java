package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Screen Audio268463 (two bundled tracks): the shared jobs, and a remote file and a live stream on
 * 127.0.0.1 that reach it as the playlist manager hands over a loaded list.
 */
public class Audio268463Test extends AudioScreenJobsTest<Audio268463>
{
	public Audio268463Test()
	{
		super(Audio268463.class, R.array.Audio268463_track_titles);
	}

	/**
	 * Hands the screen a list as its playlist manager does after loading one: the bundled track 1,
	 * a remote file (row 1) and a live stream (row 2) at the server.
	 */
	private Audio268463 openWithRemoteTracks(String server)
	{
		Audio268463 activity = screen.open();
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander("Audio268463/playlist_751157_495624_268463", null);
		// Three rows: a bundled track with an empty description, a remote file and a live stream,
		// typed by the last array.
		list.expand(new String[] {"track1.wav", server + "/remote.wav", server + "/;stream"},
				new String[] {"Track 1", "Remote", "Radio"}, new String[] {"", "A remote file", "Live"},
				new String[] {"asset", "remote", "stream"});
		Audio268463_PlaylistManager.setCurrentPlaylist(list.build());
		// Sent only after the list is set, so the screen reads it; settle lets the rows reload.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Audio268463_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
		screen.settle();
		return activity;
	}

	@Test
	public void remoteFileAndLiveStreamInfo() throws Exception
	{
		String server = screen.serve("/7.html", AudioScreenTestSupport.STATUS_PAGE);
		// The tag is registered on this exact address, so the lookup for row 1 finds album "Live".
		ShadowMediaMetadataRetriever.addMetadata(server + "/remote.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		Audio268463 activity = openWithRemoteTracks(server);

		screen.contextItem(1, TRACK_INFO);
		assertEquals("Remote", screen.trackInfo(R.id.title_text));
		assertEquals("Live", screen.trackInfo(R.id.album_text));
		// A remote file is not a stream, so no station status is shown.
		assertNull(screen.trackInfo(R.id.shoutcast_text));

		// Robolectric prepares a managed dialog only when it creates it.
		activity.removeDialog(2);
		// The stream's lookup reads the status page served at /7.html on the same host.
		screen.contextItem(2, TRACK_INFO);
		screen.assertStationInfo("Radio");
	}

	@Test
	public void downloadDeleteAndCacheReachTheCacheServiceButNotForTheStream() throws Exception
	{
		String server = screen.serve("/remote.wav", "RIFF audio");
		openWithRemoteTracks(server);
		assertDownloadDeleteAndCache(1, server + "/remote.wav");
		// A live stream has no file to fetch, so its download entry must leave no cache entry.
		screen.pickContextItem(2, DOWNLOAD);
		assertFalse(screen.service(AudioCacheService.class).contains(server + "/;stream"));
	}
}
