/*
 * Exercises AudioCacheService's download, cancel, delete and cache-index jobs with start intents
 * built from package-prefixed action and extra names, against an HttpServer on a free loopback
 * port. The server answers /missing with 404, /page with an HTML content type, /slow with a body
 * trickled out over about ten seconds, and any other path with 20000 zero bytes as audio. start
 * keeps one cache-service controller across calls, and runUntil runs the services it starts and
 * the main looper until a condition holds or ten seconds pass. Results come from the service's
 * getters and from the last broadcast of each action.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService started with the intents the screens send, against an HTTP server on the
 * loopback. The services it starts are run as the system would, one instance each.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action, extra and broadcast name, as in P + "AudioCache.action.DOWNLOAD".
	 */
	private static final String P = "com.pelvovo.sholawatnissasabyanterbaru.";
	/**
	 * All zeros; the content only has to match byte for byte after a download.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Class name to the one instance made for it, so later intents reach the same service.
	 */
	private final Map<String, Service> running = new HashMap<>();
	/**
	 * Shared by the cache service and the services it starts, and raised for every start command.
	 */
	private int startId;
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;

	@Before
	public void startServer() throws IOException
	{
		// Port 0 lets the system pick a free port on the loopback, and backlog 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Separate threads let the slow download run without blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// /page replies carry text/html, which the service reports as an error naming that
			// type.
			exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/missing"))
			{
				// -1 means no body follows.
				exchange.sendResponseHeaders(404, -1);
			}
			else if (path.startsWith("/slow"))
			{
				// Streams slowly until the client goes away.
				exchange.sendResponseHeaders(200, 0);
				try (OutputStream out = exchange.getResponseBody())
				{
					for (int i = 0; i < 1000; i++)
					{
						out.write(AUDIO, 0, 1000);
						out.flush();
						// 1000 chunks at 10 ms each take about ten seconds, so the download is
						// still running when the cancel test stops it.
						Thread.sleep(10);
					}
				}
				catch (IOException | InterruptedException e)
				{
					// The download was cancelled.
				}
			}
			else
			{
				// Declares the exact 20000 bytes before writing them.
				exchange.sendResponseHeaders(200, AUDIO.length);
				exchange.getResponseBody().write(AUDIO);
			}
			// Closing ends the exchange for each branch.
			exchange.close();
		});
		server.start();
		// base has no trailing slash; tests append paths such as /song.mp3.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		// stop(0) closes the server without waiting for open exchanges.
		server.stop(0);
	}

	private static Intent cacheIntent(String action, String extra, String value)
	{
		// For example cacheIntent("DOWNLOAD", "FROM_URI", uri) gives action P +
		// "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI".
		Intent intent = new Intent(P + "AudioCache.action." + action);
		intent.putExtra(P + "extra." + extra, value);
		return intent;
	}

	/** Starts the cache service with an intent, or gives the intent to the one already running. */
	private AudioCacheService start(Intent intent)
	{
		// Created once; the index test sets controller to null to get a fresh instance.
		if (controller == null)
		{
			controller = Robolectric.buildService(AudioCacheService.class, intent).create();
		}
		// Each call delivers a start command with a new startId; the intent given to buildService
		// is not started by itself.
		controller.withIntent(intent).startCommand(0, ++startId);
		return controller.get();
	}

	/** Runs the services started so far and delivers their broadcasts until done holds. */
	private void runUntil(Callable<Boolean> done) throws Exception
	{
		// Ten seconds from now is the deadline for the whole wait.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			// Drains every intent the app has started, in order, since the last pass.
			while ((started = shadowOf(app).getNextStartedService()) != null)
			{
				String name = started.getComponent().getClassName();
				if (!running.containsKey(name))
				{
					// The first intent for a class builds its service by reflection; later intents
					// reuse that instance.
					running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
				}
				running.get(name).onStartCommand(started, 0, ++startId);
			}
			// The sleep gives the HTTP and download threads time, and idling the main looper runs
			// posted work and delivers broadcasts.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent lastBroadcast(String action)
	{
		Intent last = null;
		// Later matches overwrite earlier ones, so the last sent wins; null when none was sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (action.equals(intent.getAction()))
			{
				last = intent;
			}
		}
		return last;
	}

	@Test
	public void downloadLandsInCacheComplete() throws Exception
	{
		String uri = base + "/song.mp3";
		Intent download = cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true);
		AudioCacheService cache = start(download);
		runUntil(() -> cache.isCached(uri));

		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(download)).serviceRef.get();
		assertTrue(bound.contains(uri) && bound.getItem(uri).complete);
		assertEquals(CacheItem.CacheState.DOWNLOADED, bound.getStatus(uri));
		File file = new File(bound.getPath(uri));
		// The cached file keeps the URL's .mp3 extension.
		assertTrue(file.getName().endsWith(".mp3"));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		Intent done = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void missingOrHtmlReplyLeavesEntryFailedAndNoFile() throws Exception
	{
		// Both URIs go to the same controller, so one service instance handles them.
		for (String name : new String[] {"/missing.mp3", "/page.mp3"})
		{
			String uri = base + name;
			AudioCacheService cache = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
			runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.ERROR);
			assertFalse(cache.isCached(uri));
			assertFalse(new File(cache.getPath(uri)).exists());
			// Neither the finished name nor the .part name may remain after a failed download.
			assertFalse(new File(cache.getPath(uri) + ".part").exists());
		}
		// Only the last ERROR broadcast, from /page.mp3, is checked; its FILE extra names the HTML
		// content type.
		assertTrue(lastBroadcast(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception
	{
		String uri = base + "/slow.mp3";
		AudioCacheService cache = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
		// Waiting for DOWNLOADING makes the cancel hit a running download rather than a queued
		// one.
		runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

		cache.cancelDownload(uri);
		runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
		assertFalse(new File(cache.getPath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesFileOrReportsWhyNot() throws Exception
	{
		String uri = base + "/song.mp3";
		AudioCacheService cache = start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
		runUntil(() -> cache.isCached(uri));
		String path = cache.getPath(uri);

		start(cacheIntent("DELETE", "FROM_URI", uri));
		// A successful delete returns the entry to READY rather than removing it.
		runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.READY);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(path).exists());
		assertEquals(path, lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));

		// A folder with a file in it cannot be deleted as a file.
		File folder = new File(app.getFilesDir(), "folder");
		assertTrue(new File(folder, "inside").mkdirs());
		String other = base + "/other.mp3";
		cache.setPath(other, folder.getPath());
		cache.setComplete(other, true);
		start(cacheIntent("DELETE", "FROM_URI", other));
		runUntil(() -> lastBroadcast(P + "AudioCache.broadcast.ERROR") != null);
		Intent error = lastBroadcast(P + "AudioCache.broadcast.ERROR");
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(other, error.getStringExtra(P + "extra.FILE"));
		// A failed delete leaves the entry cached.
		assertTrue(cache.isCached(other));
	}

	@Test
	public void savedIndexLoadsBackWithSameEntries() throws Exception
	{
		// An index never saved loads as empty, and is then saved under its name.
		String file = "Audio268458_cache.dat";
		AudioCacheService cache = start(cacheIntent("LOAD_CACHE", "FILENAME", file));
		runUntil(() -> lastBroadcast(P + "AudioCache.broadcast.LOADED") != null);
		String uri = base + "/song.mp3";
		// Progress 42 is arbitrary; it is checked after the reload to show progress survives the
		// save.
		cache.setItemStatus(uri, 42, CacheItem.CacheState.READY);
		String path = cache.generateFileName(uri);
		cache.setPath(uri, path);
		cache.setComplete(uri, true);
		cache.requestCache("Audio268461_cache.dat");
		runUntil(() -> lastBroadcast(P + "AudioCache.broadcast.SAVED") != null);
		assertTrue(app.getFileStreamPath(file).exists());

		// A null controller forces a new service instance, so the entries must come from the saved
		// file and not from memory.
		controller = null;
		AudioCacheService loaded = start(cacheIntent("LOAD_CACHE", "FILENAME", file));
		runUntil(() -> loaded.contains(uri));
		CacheItem item = loaded.getItem(uri);
		assertTrue(item.complete);
		assertEquals(CacheItem.CacheState.READY, item.state);
		assertEquals(42, item.progress);
		assertEquals(path, item.path);
	}
}
