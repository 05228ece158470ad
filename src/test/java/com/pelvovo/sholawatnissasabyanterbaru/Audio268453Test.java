package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Screen Audio268453 (two bundled tracks): the shared jobs, and a file it cannot open. */
public class Audio268453Test extends AudioScreenJobsTest<Audio268453>
{
	public Audio268453Test()
	{
		// The screen class and its bundled track titles, both handed to the shared jobs.
		super(Audio268453.class, R.array.Audio268453_track_titles);
	}

	@Test
	public void trackInfoOfAFileThatCannotBeOpenedShowsTheItemsOwnText()
	{
		screen.open();
		// The screen takes a list with a file its folder lacks, as its playlist manager hands one over.
		Audio268453_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio268453/playlist_751157_495624_268453", null)
				.expand(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {"Not bundled"}, new String[] {"asset"}).build());
		// The loaded broadcast makes the open screen take up the replaced list.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.pelvovo.sholawatnissasabyanterbaru.Audio268453.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		screen.settle();
		screen.contextItem(0, TRACK_INFO);
		// Reading the tags fails, so the dialog shows the item's own title and description.
		assertEquals("Gone", screen.trackInfo(R.id.title_text));
		assertEquals("Not bundled", screen.trackInfo(R.id.description_text));
	}
}
