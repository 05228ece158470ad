package com.pelvovo.sholawatnissasabyanterbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval until stopped; the screens use it to blink
 * the elapsed time while playback is paused.
 */
public class BlinkController
{
	private static final long INTERVAL_MILLIS = 500;

	/**
	 * Bound to the main looper, so ticks run on the main thread whichever thread builds this.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public BlinkController(final Runnable tick)
	{
		loop = new Runnable()
		{
			@Override
			public void run()
			{
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starts ticking; a second start does not add a second loop. */
	public void start()
	{
		handler.removeCallbacks(loop);
		// The first tick comes one interval after start, not at once.
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
