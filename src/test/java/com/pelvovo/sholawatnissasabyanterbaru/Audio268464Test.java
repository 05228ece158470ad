package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;

/**
 * Screen Audio268464: a bundled track and a playlist on the loopback server, which its playlist
 * manager expands into a remote file and a live stream.
 */
public class Audio268464Test extends AudioScreenRemoteJobsTest<Audio268464>
{
	public Audio268464Test()
	{
		super(Audio268464.class, R.array.Audio268464_track_titles);
	}

	@After
	public void tearDown()
	{
		// The flag is static, so it is reset here or later tests would meet a failing server.
		LoopbackServer.failing = false;
	}

	/** The track data's first track, and the two that the loopback playlist expands into. */
	@Override
	String[] titles()
	{
		// Only the first title comes from the track data; the others are what the loopback
		// playlist expands into.
		return new String[] {super.titles()[0], "Remote track", "Live stream"};
	}

	/** Its list is expandable: refresh expands it again after a failed load. */
	@Override
	@Test
	public void refreshOnlyForAnExpandableList()
	{
		LoopbackServer.failing = true;
		Audio268464 activity = screen.open();
		// While the server fails, the expansion yields nothing, so the list starts empty.
		assertEquals(0, ((ListView) activity.findViewById(R.id.recycler)).getCount());

		LoopbackServer.failing = false;
		screen.optionsItem(R.id.refresh);
		assertEquals(title(1), screen.rowTitle(1));
		// A successful refresh leaves the stored status SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio268464_PlaylistManager.readStatus(activity));
	}

	/**
	 * Turned while a bundled track's info is looked up: the window restores the lookup's dialog
	 * before the list is loaded again, as Robolectric does not.
	 */
	@Test
	public void turningDuringATrackInfoLookupKeepsTheScreen()
	{
		screen.open();
		screen.holdTasks(true);
		screen.contextItem(0, TRACK_INFO);
		Audio268464 turned = screen.controller().recreate().get();
		// Done while tasks are still held, so the dialog is back before the held lookup finishes.
		turned.onPrepareDialog(3, turned.onCreateDialog(3));
		screen.holdTasks(false);
		screen.settle();
		assertEquals(title(1), screen.rowTitle(1));
	}
}
