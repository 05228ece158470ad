package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Screen Audio268465 (two bundled tracks): the shared jobs, and a control used while there is no
 * playlist. Its context-menu branches are in Audio268465ContextMenuTest.
 */
public class Audio268465Test extends AudioScreenJobsTest<Audio268465>
{
	public Audio268465Test()
	{
		super(Audio268465.class, R.array.Audio268465_track_titles);
	}

	@Test
	public void withoutAPlaylistNextShowsTheError()
	{
		// The playlist manager is busy loading, so the screen waits for its broadcast.
		RuntimeEnvironment.getApplication().getSharedPreferences(Audio268465_PlaylistManager.ACTION_PACKAGE, 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		// The status is committed synchronously, so it is stored before the screen opens and reads
		// it.
		Audio268465 activity = screen.open();
		screen.click(R.id.next);
		assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}
}
