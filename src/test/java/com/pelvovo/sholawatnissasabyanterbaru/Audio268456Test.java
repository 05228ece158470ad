package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Screen Audio268456 (two bundled tracks): the shared jobs, and the cache requests for a remote file. */
public class Audio268456Test extends AudioScreenJobsTest<Audio268456>
{
	public Audio268456Test()
	{
		super(Audio268456.class, R.array.Audio268456_track_titles);
	}

	@Test
	public void downloadDeleteAndCacheReachTheCacheService() throws Exception
	{
		// serve returns the server's base address, so the path is appended to name the served
		// file.
		String uri = screen.serve("/song.mp3", "not really audio") + "/song.mp3";
		screen.open();
		// The screen takes a list with a remote file as its playlist manager hands one over.
		Audio268456_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio268456/playlist_751157_495624_268456", null)
				.expand(new String[] {uri}, new String[] {"Remote"}, null, new String[] {"remote"}).build());
		// Sent only after the list is set, so the opened screen reads the new list when the
		// broadcast arrives.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268456.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		screen.settle();
		// Row 0, because the list handed over holds only the remote file.
		assertDownloadDeleteAndCache(0, uri);
	}
}
