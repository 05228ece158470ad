package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs an audio screen as the app does, for the screens' tests. The screen is opened from the
 * first screen. The app's services run for real behind it: each started intent reaches its
 * service's onStartCommand, and every bind gets the AudioService's own binder. The MediaPlayer is
 * Robolectric's shadow, in which every track lasts {@link #TRACK_MILLIS}. AsyncTasks wait in a
 * queue until {@link #settle()} runs them, so a test can act while a lookup is pending.
 *
 * <pre>
 * &#64;Rule public final AudioScreenTestSupport&lt;Audio268465&gt; screen = new AudioScreenTestSupport&lt;&gt;(Audio268465.class);
 * Audio268465 activity = screen.open();
 * screen.clickRow(0);
 * </pre>
 */
final class AudioScreenTestSupport<T extends Activity> extends ExternalResource
{
	/**
	 * One minute. ShadowMediaPlayer gives every source this duration, whatever its URI.
	 */
	static final int TRACK_MILLIS = 60000;
	/** A station's status page, as src/test/resources/loopback/7.html also is. */
	static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Ya Habibal Qolbi</body></html>";

	private final Class<T> screenClass;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private PausedExecutorService tasks;
	private ActivityController<T> controller;
	private int startId;
	private boolean holdingTasks;

	AudioScreenTestSupport(Class<T> screenClass)
	{
		this.screenClass = screenClass;
	}

	@Override
	protected void before()
	{
		// MediaInfo(TRACK_MILLIS, 0) gives every source a one-minute length and no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		tasks = new PausedExecutorService();
		// Queued AsyncTasks run only when settle() calls runAll, so a test can act while one is
		// pending.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		Application app = RuntimeEnvironment.getApplication();
		// The binder comes from the same cached AudioService that started intents reach, so bound
		// and started calls meet one instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
	}

	@Override
	protected void after()
	{
		stopServers();
		// shutdownNow drops tasks still queued, such as ones left waiting by holdTasks.
		tasks.shutdownNow();
	}

	/** Opens the screen by tapping its row on the first screen, and lets it settle. */
	T open()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The row index is the screen class's position in audio_screen_classes. A class not listed
		// gives -1.
		int row = Arrays.asList(main.getResources().getStringArray(R.array.audio_screen_classes)).indexOf(screenClass.getName());
		main.getListView().performItemClick(null, row, row);
		// This is the intent the first screen started, so the screen gets the same extras as in
		// the app.
		Intent intent = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		settle();
		return controller.get();
	}

	/** Closes the open screen as Back does, and opens it again from the first screen. */
	T reopen()
	{
		// The lifecycle runs pause, stop, destroy, in the order Back runs it.
		controller.pause().stop().destroy();
		return open();
	}

	ActivityController<T> controller()
	{
		return controller;
	}

	/** The running instance of an app service, created on first use. */
	<S extends Service> S service(Class<S> serviceClass)
	{
		// Services are cached per class, so onCreate runs once and every intent reaches the same
		// instance.
		ServiceController<? extends Service> service = services.get(serviceClass);
		if (service == null)
		{
			service = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, service);
		}
		return serviceClass.cast(service.get());
	}

	AudioService audio()
	{
		return service(AudioService.class);
	}

	/**
	 * Runs what the screen set going until nothing is left: started intents go to their services,
	 * queued AsyncTasks run, and the main and worker loopers run what is due. Time stands still.
	 */
	void settle()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The loop repeats until a whole pass does nothing. Each step can queue work for another,
		// and a single pass would leave that work undone.
		for (boolean busy = true; busy; )
		{
			busy = false;
			// busy is set after each intent handled.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
			{
				Class<? extends Service> serviceClass;
				try
				{
					serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				}
				catch (ClassNotFoundException e)
				{
					throw new AssertionError(e);
				}
				service(serviceClass);
				// Start ids rise from 1 across the test, as the platform's do.
				services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
			}
			// Held tasks stay queued without marking the pass busy, so settle() still ends.
			busy |= !holdingTasks && tasks.runAll() > 0;
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				if (!shadowOf(looper).isIdle())
				{
					// idle() runs only what is due now; the clock does not move.
					shadowOf(looper).idle();
					busy = true;
				}
			}
		}
	}

	/** While held, settle() leaves queued AsyncTasks waiting, e.g. to cancel a lookup in flight. */
	void holdTasks(boolean hold)
	{
		holdingTasks = hold;
	}

	/** Lets the given time pass on the main looper, then settles. */
	void advance(long millis)
	{
		// The clock moves by millis, and settle() then runs whatever came due.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		settle();
	}

	/** Taps the screen's view with the id, e.g. R.id.play. */
	void click(int viewId)
	{
		controller.get().findViewById(viewId).performClick();
		settle();
	}

	/** The text of the screen's TextView with the id. */
	String text(int viewId)
	{
		return ((TextView) controller.get().findViewById(viewId)).getText().toString();
	}

	boolean isVisible(int viewId)
	{
		return controller.get().findViewById(viewId).getVisibility() == View.VISIBLE;
	}

	/** Whether the indicator (shuffle or repeat) has the active tint that the prev button always has. */
	boolean isLit(int indicatorId)
	{
		Activity activity = controller.get();
		return ((ImageView) activity.findViewById(indicatorId)).getColorFilter()
				.equals(((ImageView) activity.findViewById(R.id.prev)).getColorFilter());
	}

	/** The text of the ACTION_SEND the screen started last, as a share does. */
	String sharedText()
	{
		Intent send = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The track list's row at position, laid out as on a phone screen. */
	View row(int position)
	{
		ListView list = (ListView) controller.get().findViewById(R.id.recycler);
		// setSelection plus a fixed 1080 by 1920 layout puts the row among the list's children.
		// getChildAt counts from the first visible position.
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, row);
		return row;
	}

	String rowTitle(int position)
	{
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	void clickRow(int position)
	{
		row(position).performClick();
		settle();
	}

	/**
	 * Long-presses the row and picks the context menu's entry of the given group, as the window
	 * does: the row fills the menu, and the screen gets the picked item.
	 */
	void contextItem(int position, int group)
	{
		ContextMenu menu = contextMenu(position);
		MenuItem picked = null;
		// When several items share the group, the last one is picked.
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				picked = menu.getItem(i);
			}
		}
		assertNotNull("context menu group " + group, picked);
		controller.get().onContextItemSelected(picked);
		settle();
	}

	/**
	 * Hands the screen an item of the context-menu group for the row, as the window does, also a
	 * group the row's menu does not list (e.g. the cache's 11, 12 and 19).
	 */
	void pickContextItem(int position, int group)
	{
		// The row position travels as the item id, with order 0 and an empty title.
		controller.get().onContextItemSelected(new ContextMenuBuilder(controller.get()).add(group, position, 0, ""));
		settle();
	}

	/** The text of a section of the track-info dialog, or null when the section is hidden. */
	String trackInfo(int textId)
	{
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(textId);
		// Null means the section is hidden, so assertNull checks for that.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	/**
	 * Checks that the track-info dialog shows the live stream's title with the song and the
	 * station's status, as a status page of {@link #STATUS_PAGE} gives them.
	 */
	void assertStationInfo(String title)
	{
		Activity activity = controller.get();
		// Sections are joined with the platform line separator. From STATUS_PAGE, 12 and 9 fill
		// the current listeners, 40 the peak, 100 the maximum, 128 the bitrate and the last field
		// the song.
		String eol = System.getProperty("line.separator");
		assertEquals(title + eol + eol + "Ya Habibal Qolbi", trackInfo(R.id.title_text));
		assertEquals(activity.getString(R.string.metadata_status_online) + eol
				+ activity.getString(R.string.metadata_current_listeners, 12, 9) + eol
				+ activity.getString(R.string.metadata_peak_listeners, 40) + eol
				+ activity.getString(R.string.metadata_max_listeners, 100) + eol
				+ activity.getString(R.string.metadata_bitrate, 128), trackInfo(R.id.shoutcast_text));
	}

	/** AUTOPLAY of the cache service's last DOWNLOADED broadcast. */
	boolean downloadedAutoplay()
	{
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The search runs from the newest broadcast back. With none sent, the index goes below
		// zero and get throws, failing the test.
		for (int i = sent.size() - 1; ; i--)
		{
			if ("com.pelvovo.sholawatnissasabyanterbaru.AudioCache.broadcast.DOWNLOADED".equals(sent.get(i).getAction()))
				return sent.get(i).getBooleanExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUTOPLAY", false);
		}
	}

	/** The context menu that a long press on the row opens. */
	ContextMenu contextMenu(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		// createContextMenu lets the row fill the menu as a long press would.
		row(position).createContextMenu(menu);
		return menu;
	}

	/** The options menu as the window builds and prepares it when it opens. */
	Menu optionsMenu()
	{
		MenuBuilder menu = new MenuBuilder(controller.get());
		// The menu is created, then prepared with no view, in the window's order. Items set
		// visible or hidden at prepare time then match what the user sees.
		controller.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		controller.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Opens the options menu and picks the item, also one in a submenu. */
	void optionsItem(int id)
	{
		MenuItem item = optionsMenu().findItem(id);
		assertNotNull("options item " + id, item);
		controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		settle();
	}

	/**
	 * Serves the body as text at the path on a loopback port of its own, and returns that server's
	 * address, e.g. "http://127.0.0.1:41234".
	 */
	String serve(String path, String body) throws IOException
	{
		// Port 0 asks the system for a free port, so servers within one test never clash.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Content-Length is the UTF-8 byte count, not the character count.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Stops the servers, so their addresses become unreachable. */
	void stopServers()
	{
		for (HttpServer server : servers)
		{
			// A delay of 0 stops the server at once.
			server.stop(0);
		}
		servers.clear();
	}
}
