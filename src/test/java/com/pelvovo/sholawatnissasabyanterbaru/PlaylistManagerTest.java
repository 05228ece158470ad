/*
 * Runs the same scenarios against each of nine playlist manager services, one per screen number,
 * loaded by reflection as Audio<number>_PlaylistManager. Each manager is started with the EXPAND,
 * SAVE, LOAD or CANCEL intents a screen sends, passed straight to onStartCommand. next() returns
 * its broadcasts in arrival order, idling the main looper until one comes. The managers' static
 * members are reached by reflection: call() uses setCurrentPlaylist and getCurrentPlaylist, and
 * status() reads the stored status. Expanding the 268464 data starts LoopbackServer, whose gate
 * and failing flags let a test hold back or fail its replies; tearDown stops the server and
 * destroys the service.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The nine playlist managers, started with the intents their screens send, on each screen's own
 * track data.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * EXTRA prefixes every intent extra the managers read or send.
	 */
	private static final String PACKAGE = "com.pelvovo.sholawatnissasabyanterbaru";
	private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
	/**
	 * One day in ms (24 × 60 × 60 × 1000); a file saved moments earlier is well within this age.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Each number becomes one instance of the test class, named for example "Audio268453".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> screens()
	{
		List<Object[]> numbers = new ArrayList<>();
		for (String n : new String[] {"268453", "268456", "268458", "268460", "268461", "268462", "268463", "268464", "268465"})
			numbers.add(new Object[] {n});
		return numbers;
	}

	private final String number;
	private final String id;
	private final String filename;
	private Application app;
	private Class<?> manager;
	private ServiceController<? extends Service> controller;
	private int startId;
	private final List<Intent> received = new ArrayList<>();

	public PlaylistManagerTest(String number)
	{
		this.number = number;
		// For 268453 these are "Audio268453/playlist_751157_495624_268453" and
		// "Audio268453_playlist.json".
		this.id = "Audio" + number + "/playlist_751157_495624_" + number;
		this.filename = "Audio" + number + "_playlist.json";
	}

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Class.forName throws ClassNotFoundException in setUp if no manager exists for this
		// number.
		manager = Class.forName(PACKAGE + ".Audio" + number + "_PlaylistManager");
		controller = Robolectric.buildService((Class<? extends Service>) manager).create();
		IntentFilter filter = new IntentFilter();
		// Broadcast actions contain the screen number, so the receiver records only this manager's
		// broadcasts.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(PACKAGE + ".Audio" + number + ".PlaylistManager.broadcast." + b);
		// An intent matches only if all of its categories are in the filter, so adding DEFAULT
		// lets broadcasts sent with that category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Every test starts with the empty template as the manager's current playlist, as a screen
		// sets it before EXPAND.
		call("setCurrentPlaylist", template());
	}

	@After
	public void tearDown()
	{
		LoopbackServer.stop();
		controller.destroy();
	}

	@Test
	public void expandSaveAndLoadGiveBackTheTracksInOrder() throws Exception
	{
		// SAVE_AFTER_EXPANDING is true, so EXPANDED must be followed by SAVED.
		send(expandIntent(number));
		assertEquals(id, next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(filename, next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < expanded.size(); i++)
			uris.add(expanded.getUri(i));
		assertEquals(expectedUris(), uris);
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the current list makes sure the list checked after LOAD comes from the file.
		call("setCurrentPlaylist", (Playlist) null);
		send(loadIntent(filename, DAY));
		next("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertEquals(id, loaded.id);
		assertEquals(expanded.size(), loaded.size());
		for (int i = 0; i < expanded.size(); i++)
			assertTrue("track " + i, AudioItem.areSame(expanded.getItem(i), loaded.getItem(i)));
	}

	@Test
	public void aStaleFileIsNotLoadedUnlessTheAgeCheckIsOff() throws Exception
	{
		Playlist current = (Playlist) call("getCurrentPlaylist");
		send(new Intent(action("SAVE")).putExtra(EXTRA + "FILENAME", filename));
		next("PLAYLIST_SAVED");
		// The pause makes the saved file older than the 1 ms limit used next.
		Thread.sleep(20);

		send(loadIntent(filename, 1));
		assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());
		// A stale file leaves the current playlist object in place.
		assertSame(current, call("getCurrentPlaylist"));

		// A max age of 0 loads the file whatever its age.
		send(loadIntent(filename, 0));
		next("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void aMissingFileIsReportedNotFound() throws Exception
	{
		send(loadIntent("Audio" + number + "_missing.json", DAY));
		assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
	}

	@Test
	public void cancelStopsARunningExpansionAndLaterWork() throws Exception
	{
		Playlist current = (Playlist) call("getCurrentPlaylist");
		// The server counts down arrived when the request comes in, then holds its reply until
		// gate opens.
		LoopbackServer.arrived = new CountDownLatch(1);
		LoopbackServer.gate = new CountDownLatch(1);
		// The expandable data fetches its playlist from the loopback server, which holds it back.
		send(expandIntent("268464"));
		// Waits until the manager's request is held at the server, so CANCEL lands in the middle
		// of the expansion.
		assertTrue(LoopbackServer.arrived.await(10, TimeUnit.SECONDS));
		send(new Intent(action("CANCEL")));
		// Opening the gate lets the held request finish; the manager must still report the
		// expansion as cancelled.
		LoopbackServer.gate.countDown();

		assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertSame(current, call("getCurrentPlaylist"));
		// An expand after the cancel is reported cancelled once, and nothing more.
		send(expandIntent(number));
		assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
		// The cancel also carries over to a later LOAD, and status() records it as
		// CANCELLED_LOADING.
		send(loadIntent(filename, DAY));
		assertEquals("CANCELLED_LOADING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}

	@Test
	public void failuresAreBroadcastAsErrorsWithTheirStatus() throws Exception
	{
		// Every server request now gets HTTP 500, so the expandable data cannot be fetched.
		LoopbackServer.failing = true;
		send(expandIntent("268464"));
		assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));

		// With no current playlist, the test expects expanding this screen's own data to fail, and
		// a SAVE after it to fail as well.
		call("setCurrentPlaylist", (Playlist) null);
		send(expandIntent(number));
		assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(EXTRA + "STATUS"));
		send(new Intent(action("SAVE")).putExtra(EXTRA + "FILENAME", filename));
		assertEquals("ERROR_SAVING", next("ERROR").getStringExtra(EXTRA + "STATUS"));

		// Writes text that is not a playlist under the playlist's file name. LOAD then finds the
		// file but cannot read it, which is reported as PLAYLIST_NOT_LOADED, not ERROR.
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write("not a playlist".getBytes("UTF-8"));
		}
		send(loadIntent(filename, DAY));
		assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	/** The empty playlist a screen hands its manager before EXPAND. */
	private Playlist template()
	{
		// Only the id is set; the list holds no tracks.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.id = id;
		return builder.build();
	}

	/** The screen's files, with the expandable playlist replaced by the tracks the server lists. */
	private List<String> expectedUris()
	{
		List<String> uris = new ArrayList<>();
		// An ".m3u" entry stands for the two items the server's playlist lists, remote.wav and
		// then live; every other entry is expected unchanged and in the same order.
		for (String file : app.getResources().getStringArray(array(number, "files")))
		{
			if (file.endsWith(".m3u"))
				uris.addAll(Arrays.asList(LoopbackServer.URL + "/remote.wav", LoopbackServer.URL + "/live"));
			else
				uris.add(file);
		}
		return uris;
	}

	/** The EXPAND intent a screen sends; the expandable data needs the loopback server. */
	private Intent expandIntent(String data) throws Exception
	{
		// Only this data uses the server; start() returns at once if the server is already
		// running.
		if (data.equals("268464"))
			LoopbackServer.start();
		return new Intent(action("EXPAND"))
				.putExtra(EXTRA + "FILES_RES_ID", array(data, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(data, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(data, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(data, "types"))
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent loadIntent(String file, long maxAge)
	{
		return new Intent(action("LOAD")).putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private String action(String name)
	{
		return PACKAGE + ".Audio" + number + ".PlaylistManager.action." + name;
	}

	private int array(String screen, String kind)
	{
		// getIdentifier returns 0 when no array has this name.
		return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", PACKAGE);
	}

	/** Starts the manager with the intent, as startService does. */
	private void send(Intent intent)
	{
		// The explicit class matches a startService intent. startId rises with each call, so every
		// command gets a new id.
		intent.setClass(app, manager);
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	/** Waits for the manager's next broadcast, which must be the one named. */
	private Intent next(String broadcast) throws InterruptedException
	{
		// Polls for up to 10 s. The receiver only runs when the main looper is idled, so the loop
		// idles it every 5 ms.
		long giveUp = System.currentTimeMillis() + 10000;
		while (received.isEmpty() && System.currentTimeMillis() < giveUp)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		if (received.isEmpty())
			fail("no broadcast, expected " + broadcast);
		// Broadcasts are taken first in, first out; an unexpected one fails the action check
		// instead of being skipped.
		Intent intent = received.remove(0);
		assertEquals(PACKAGE + ".Audio" + number + ".PlaylistManager.broadcast." + broadcast, intent.getAction());
		return intent;
	}

	/** The status as the manager's static reader gives it (readStatus or getStatus). */
	private PlaylistStatus status() throws Exception
	{
		// Uses the first declared method with either name and calls it statically with the
		// application.
		for (Method m : manager.getDeclaredMethods())
		{
			if (m.getName().equals("readStatus") || m.getName().equals("getStatus"))
			{
				m.setAccessible(true);
				return (PlaylistStatus) m.invoke(null, (ContextWrapper) app);
			}
		}
		throw new AssertionError("no status reader");
	}

	private Object call(String name, Playlist... argument) throws Exception
	{
		// With no arguments the getter is looked up; otherwise the Playlist overload is used. A
		// (Playlist) null argument still makes a one-element array, so null is passed through.
		Method m = argument.length == 0 ? manager.getDeclaredMethod(name) : manager.getDeclaredMethod(name, Playlist.class);
		m.setAccessible(true);
		// The receiver is null because these manager methods are static.
		Object result = m.invoke(null, (Object[]) argument);
		assertNotNull(manager);
		return result;
	}
}
