package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model's rules, on the screens' own track data. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Builds a screen's list as a screen does, from its four resource arrays. */
	private Playlist screenList(String n)
	{
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = "Audio" + n + "/playlist_751157_495624_" + n;
		return builder.fromResources(app, array(n, "files"), array(n, "titles"), array(n, "descriptions"), array(n, "types")).build();
	}

	private int array(String n, String kind)
	{
		return app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", app.getPackageName());
	}

	@Test
	public void everyScreensBundledTracksOpenFromItsFolderAndOnlyOneListIsExpandable() throws Exception
	{
		LoopbackServer.start();
		Set<AudioItem.Type> types = new HashSet<>();
		for (String n : new String[] {"268453", "268456", "268458", "268460", "268461", "268462", "268463", "268464", "268465"})
		{
			assertEquals(n, n.equals("268464"), Playlist.isExpandable(app, array(n, "types"), array(n, "files")));
			Playlist list = screenList(n);
			assertTrue(n, list.size() >= 2);
			for (int i = 0; i < list.size(); i++)
			{
				AudioItem item = list.getItem(i);
				types.add(item.type);
				if (item.isAsset())
					app.getAssets().open(list.folder + "/" + item.uri).close();
			}
		}
		assertEquals(3, types.size());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatAndShuffleModes()
	{
		Playlist list = screenList("268458");
		list.setCurrentIndex(2);
		assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());

		// Shuffled, the current track comes first and each track plays once before the end.
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		Set<Integer> played = new HashSet<>();
		do
			played.add(list.getCurrentIndex());
		while (list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(3, played.size());
	}

	@Test
	public void tracksAndListsAreMatchedAsTheScreensSyncThem()
	{
		Playlist list = screenList("268458");
		Playlist again = screenList("268458");
		assertTrue(list.matches(again));
		assertFalse(list.hasSameOrder(again));
		assertFalse(list.matches(null));
		assertFalse(list.matches(screenList("268456")));

		AudioItem remote = again.getItem(1);
		assertEquals(1, list.indexOf(remote));
		remote.title = "Renamed";
		assertEquals(-1, list.indexOf(remote));
		assertEquals(1, list.indexOfUri(remote.uri));
		assertFalse(AudioItem.empty().isSameTrack(list.getItem(0)));
		assertTrue(list.getItem(1).isDownloadable() && list.getItem(2).type.isLiveStream() && !list.getItem(2).isDownloadable());

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(remote, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader(), AudioItem.class);
		parcel.recycle();
		assertTrue(AudioItem.areSame(remote, copy));
	}
}
