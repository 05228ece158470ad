/*
 * Runs the three track-info tasks a screen uses and records what reaches their callbacks, in
 * order. station() starts an HttpServer on a free loopback port that answers /7.html with a given
 * page, optionally held back by a latch so a lookup can be cancelled while in flight.
 * HtmlFetchTask is given the returned stream URL and must fetch 7.html from the same host and
 * port. AssetTrackInfoTask and StreamTrackInfoTask read tags through ShadowMediaMetadataRetriever,
 * primed for each data source. finish() sleeps and idles the main looper until a task reports
 * FINISHED.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info lookups, run as a screen runs them from dialog 3: a live stream's status page
 * from a server on 127.0.0.1, and the tags of a bundled and a remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest
{
	/**
	 * One server per test; stopServer shuts it down after each test.
	 */
	private HttpServer server;
	/** What reached the callbacks, in order. */
	private final List<Object> results = new ArrayList<>();

	private final HtmlFetchTask.AudioCallback streamCallback = new HtmlFetchTask.AudioCallback()
	{
		@Override
		public void onMetadata(StreamMetadata metadata)
		{
			results.add(metadata);
		}

		@Override
		public void onStatus(String url, int status)
		{
			results.add(url + " " + status);
		}
	};

	private final PlaylistInfoCallback tagCallback = new PlaylistInfoCallback()
	{
		@Override
		public void onPlaylistInfo(PlaylistInfo info)
		{
			// A null info is recorded as a null entry, so a failed read still shows up in results.
			results.add(info == null ? null : info.artist + "/" + info.album + "/" + info.year);
		}
	};

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** Serves 7.html with the given body, after the gate opens; returns the stream's URL. */
	private String station(final String page, final CountDownLatch asked, final CountDownLatch gate) throws Exception
	{
		// Port 0 lets the system choose a free port, which getAddress() later reports.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			// asked is counted down as soon as the request arrives, before the handler waits on
			// gate.
			asked.countDown();
			try
			{
				// A gate already at 0 lets the reply go at once; otherwise the handler waits at
				// most 10 s.
				gate.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private String station(String page) throws Exception
	{
		// asked is never awaited here, and the gate starts open.
		return station(page, new CountDownLatch(1), new CountDownLatch(0));
	}

	/** Lets the task's background work end and its result reach the UI thread. */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about 10 s; idling lets the task's result reach its callback
		// on the main looper.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	/** Looks the station up as dialog 3 does for a live stream. */
	private void fetch(String url) throws InterruptedException
	{
		HtmlFetchTask task = new HtmlFetchTask(streamCallback);
		task.execute(new String[]{url});
		finish(task);
	}

	/** Reads a remote file's tags as dialog 3 does. */
	private void readTags(String url) throws InterruptedException
	{
		StreamTrackInfoTask task = new StreamTrackInfoTask(tagCallback);
		task.execute(new String[]{url});
		finish(task);
	}

	@Test
	public void liveStreamShowsItsStatusPage() throws Exception
	{
		// The test expects the fields in this order: current listeners 12, status 1, peak 40, max
		// 100, unique 9, bitrate 128. Everything after the sixth comma, commas included, is the
		// song title.
		fetch(station("<html><body>12,1,40,100,9,128,Sabyan - Ya Habibal, Qolbi</body></html>"));

		assertEquals(1, results.size());
		StreamMetadata metadata = (StreamMetadata) results.get(0);
		assertEquals("Sabyan - Ya Habibal, Qolbi", metadata.getSongTitle());
		assertEquals(1, metadata.status);
		assertEquals(12, metadata.currentListeners);
		assertEquals(9, metadata.uniqueListeners);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(128, metadata.bitrate);
	}

	/**
	 * A failed station is reported with its own URL and -3 or -1, the codes for which the screens'
	 * callbacks keep the URL to skip the station later.
	 */
	@Test
	public void malformedPageAndUnreachableStationAreReportedWithTheirUrl() throws Exception
	{
		String url = station("<html><body>Server busy</body></html>");
		fetch(url);

		int port;
		// Binding an ephemeral port and closing it at once leaves a port with nothing listening,
		// so the fetch fails to connect.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = closed.getLocalPort();
		}
		String unreachable = "http://127.0.0.1:" + port + "/stream";
		fetch(unreachable);

		// Each failed lookup gives two entries: onStatus with its URL and code, then a null, which
		// can only come from onMetadata because onStatus always records a string.
		assertEquals(4, results.size());
		assertEquals(url + " -3", results.get(0));
		assertNull(results.get(1));
		assertEquals(unreachable + " -1", results.get(2));
		assertNull(results.get(3));
	}

	@Test
	public void cancelledLookupDeliversNothing() throws Exception
	{
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch gate = new CountDownLatch(1);
		String url = station("0,1,0,10,0,64,Song", asked, gate);
		HtmlFetchTask task = new HtmlFetchTask(streamCallback);
		task.execute(new String[]{url});
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// The cancel happens while the server is holding its reply; opening the gate afterwards
		// lets the request finish without anything reaching the callbacks.
		task.cancel(true);
		gate.countDown();
		finish(task);

		assertTrue(results.isEmpty());
	}

	@Test
	public void bundledFileShowsItsTags() throws Exception
	{
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio268465/playlist_751157_495624_268465/track1.wav");
		// The shadow's metadata is keyed by descriptor, offset and length, so the task must open
		// the asset with these same three values.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa Sabyan");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		AssetTrackInfoTask task = new AssetTrackInfoTask(tagCallback);
		task.execute(new AssetFileDescriptor[]{asset});
		finish(task);

		assertEquals("Nissa Sabyan/Sholawat/2018", results.get(0));
	}

	/** A remote file that can be read gives its tags; one that cannot still gets an answer, null. */
	@Test
	public void remoteFileShowsItsTagsAndAnUnreadableOneNone() throws Exception
	{
		String url = "http://127.0.0.1:1/track.mp3";
		// Keyed by URL with an empty header map, the form the remote task must use for the
		// metadata to be found.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sabyan");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		readTags(url);

		String broken = "http://127.0.0.1:1/broken.mp3";
		// Reading this URL throws inside the retriever; the task must still call back, with null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
				new IllegalArgumentException("not audio"));
		readTags(broken);

		assertEquals(2, results.size());
		assertEquals("Sabyan/Live/2019", results.get(0));
		assertNull(results.get(1));
	}
}
