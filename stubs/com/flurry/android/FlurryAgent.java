package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's entry point, which the JVM build can't compile against (it is
 * served only as an Android archive). It keeps the members that the application calls and
 * records nothing.
 */
public final class FlurryAgent
{
	private FlurryAgent()
	{
	}

	public static void setVersionName(String versionName)
	{
	}

	/** Session options; build starts the session, which in the stand-in sends nothing. */
	public static final class Builder
	{
		/**
		 * Ignored here; Flurry itself turns logging on.
		 */
		public Builder withLogEnabled(boolean logEnabled)
		{
			return this;
		}

		public Builder withLogLevel(int logLevel)
		{
			return this;
		}

		public Builder withListener(FlurryAgentListener listener)
		{
			return this;
		}

		public void build(Context context, String apiKey)
		{
		}
	}
}
