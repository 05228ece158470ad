package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Context;

/**
 * The app's name, for share texts that have no track to name.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/** The string resource of the app's label, or 0 when the label is not a resource. */
	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/** The string resId names, or the label the package manager gives when resId is 0. */
	public static String getAppName(Context context, int resId)
	{
		if (resId != 0)
		{
			return context.getString(resId);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
