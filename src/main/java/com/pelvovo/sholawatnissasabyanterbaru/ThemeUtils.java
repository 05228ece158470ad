package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme, for tinting the music controls.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The colour that the theme gives attr, or 0 when the theme has none. */
	public static int getAttrColor(Context context, int attr)
	{
		// 0 is also fully transparent black, so a theme colour of 0 cannot be told apart from no
		// colour.
		return getColor(context, attr, 0);
	}

	/** The style or other resource that the theme gives attr, or 0 when unset. */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// A value with no resource behind it, such as a literal colour, gives resourceId 0.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/** The context with the style themeResId laid over its theme. */
	public static Context resolveTheme(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour, or white when the theme has none.
	 */
	public static int getPrimaryTextColor(Context themed)
	{
		return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The theme's secondary text colour, or fallback when it has none. */
	public static int getSecondaryColor(Context themed, int fallback)
	{
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback)
	{
		// The array must be recycled on every path, hence the finally.
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try
		{
			// Index 0, because the array holds only attr.
			return a.getColor(0, fallback);
		}
		finally
		{
			a.recycle();
		}
	}
}
