/*
 * Application subclass that installs multidex as soon as the base context is attached. On creation
 * it caches the application context and resources in static fields and disables leak watching. It
 * then starts the Flurry analytics agent and sets up the ad manager, Analytics and Settings2.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Context;
import android.content.res.Resources;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication
{
	private static Context appContext;
	private static Resources resources;
	private RefWatcher refWatcher;

    /**
     * Returns null until onCreate has run, because appContext is only assigned there.
     */
    public static Context getContext()
	{
		return appContext;
    }

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		refWatcher = RefWatcher.DISABLED;
		resources = getResources();
		appContext = getApplicationContext();

		Settings2 settings = Settings2.Holder.INSTANCE;

		FlurryAgent.setVersionName("5.0.12");
		new FlurryAgent.Builder()
				.withLogEnabled(false)
				.withLogLevel(2)
				.withListener(new FlurryListener())
				.build(this, "FLURRY_API_KEY");
		AdManager.initialize();
		Analytics analytics = Analytics.Holder.INSTANCE;
	}
}
