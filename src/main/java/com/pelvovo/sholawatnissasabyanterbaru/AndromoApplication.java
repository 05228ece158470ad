package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

/**
 * Application subclass that keeps a static context and resources for code with no Context of its
 * own, and sets up analytics and ads at startup.
 */
public class AndromoApplication extends AirBopApplication
{
	private static Context appContext;
	private static Resources resources;
	private RefWatcher refWatcher;

    public static Context getContext()
	{
		return appContext;
    }

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// load during startup.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		refWatcher = RefWatcher.DISABLED;
		resources = getResources();
		// getContext returns null until this line has run in onCreate.
		appContext = getApplicationContext();

		Settings2 settingsSingleton = Settings2.Holder.INSTANCE;
		Settings2 settings = Settings2.Holder.INSTANCE;
		settings = Settings2.Holder.INSTANCE;
		Settings2 settingsSingleton2 = Settings2.Holder.INSTANCE;

		com.flurry.android.a.a("5.0.12");
		com.flurry.android.a.a_2 flurryBuilder = new com.flurry.android.a.a_2();
		flurryBuilder.b = false;
		flurryBuilder.c = 2;
		com.flurry.android.a.a_2.a = new FlurryListener();
		// The listener and builder fields must be assigned before this call, which reads them all
		// at once.
		com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryBuilder.b, flurryBuilder.c, flurryBuilder.d,
				flurryBuilder.e, flurryBuilder.f, flurryBuilder.g, flurryBuilder.h, this, "FLURRY_API_KEY");
		AdManager.initialize();
		Analytics analytics = Analytics.Holder.INSTANCE;
		analytics = Analytics.Holder.INSTANCE;
	}
}
