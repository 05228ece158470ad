package com.pelvovo.sholawatnissasabyanterbaru;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves src/test/resources/loopback/ at http://127.0.0.1:47800/, the address the track data
 * names for its remote file, live stream and expandable playlist.
 */
final class LoopbackServer
{
	static final String URL = "http://127.0.0.1:47800";

	/** When set, each request counts down {@link #arrived} and waits for this gate to open. */
	static volatile CountDownLatch gate;
	static volatile CountDownLatch arrived;
	/** When true, every request is answered with HTTP 500. */
	static volatile boolean failing;

	private static HttpServer server;

	private LoopbackServer()
	{
	}

	/**
	 * Starts the server once for the test run, waiting while another run on this machine holds
	 * the port. It stops with the JVM.
	 */
	static synchronized void start() throws Exception
	{
		if (server != null)
			return;
		long giveUp = System.currentTimeMillis() + 60000;
		while (server == null)
		{
			try
			{
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47800), 0);
			}
			catch (BindException e)
			{
				if (System.currentTimeMillis() > giveUp)
					throw e;
				Thread.sleep(200);
			}
		}
		server.createContext("/", LoopbackServer::serve);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		server.start();
	}

	private static void serve(HttpExchange exchange) throws IOException
	{
		try
		{
			CountDownLatch waitFor = gate;
			if (waitFor != null)
			{
				arrived.countDown();
				waitFor.await(10, TimeUnit.SECONDS);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		InputStream in = failing ? null : LoopbackServer.class.getResourceAsStream("/loopback" + exchange.getRequestURI().getPath());
		if (in == null)
		{
			exchange.sendResponseHeaders(failing ? 500 : 404, -1);
			exchange.close();
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			body.write(buffer, 0, n);
		in.close();
		exchange.sendResponseHeaders(200, body.size());
		try (OutputStream out = exchange.getResponseBody())
		{
			body.writeTo(out);
		}
	}
}
