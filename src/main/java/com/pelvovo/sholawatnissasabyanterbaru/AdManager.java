package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad stand-in: this build has no ad SDK, so no ad is ever loaded or shown.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void initialize()
	{
	}

	/** Hides the screen's ad container, since no ad will fill it. */
	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout)
	{
		if (contentAdLayout != null)
		{
			contentAdLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh()
	{
	}
}
