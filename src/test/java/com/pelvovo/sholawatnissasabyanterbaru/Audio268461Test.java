package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Screen Audio268461 (two bundled tracks): the shared jobs, and the cache requests for a remote file. */
public class Audio268461Test extends AudioScreenJobsTest<Audio268461>
{
	public Audio268461Test()
	{
		super(Audio268461.class, R.array.Audio268461_track_titles);
	}

	@Test
	public void downloadDeleteAndCacheReachTheCacheService() throws Exception
	{
		// The service plays a version of this list that holds a remote track; the screen takes it on.
		String url = screen.serve("/remote.wav", "RIFF") + "/remote.wav";
		// Set on the audio service before the screen opens, so the screen shows this list rather
		// than its own track data.
		screen.audio().setPlaylist(new Playlist.PlaylistExpander("Audio268461/playlist_751157_495624_268461", null)
				.expand(new String[] {"track1.wav", url}, new String[] {"Track 1", "Remote"}, null, new String[] {"asset", "remote"})
				.build());
		screen.open();
		// Row 1 being the remote file shows the list was taken on before the cache jobs run on it.
		assertEquals("Remote", screen.rowTitle(1));
		assertDownloadDeleteAndCache(1, url);
	}
}
