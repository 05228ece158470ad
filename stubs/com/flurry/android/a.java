package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's session entry point, which no registry serves here. It keeps
 * the members that the application calls and records nothing.
 */
public final class a
{
	/** Takes the SDK version the app was built against. */
	public static void a(String version)
	{
	}

	/** Starts the analytics session; the stand-in sends nothing. */
	public static void a(Object listener, boolean logEnabled, int logLevel, long continueSessionMillis,
			boolean captureExceptions, boolean pulseEnabled, boolean reportLocation, int performanceMetrics,
			Context context, String apiKey)
	{
	}

	/** Session options, set as fields before the session starts. */
	public static final class a_2
	{
		public static Object a;
		public boolean b;
		public int c;
		public long d;
		public boolean e;
		public boolean f;
		public boolean g;
		public int h;
	}
}
