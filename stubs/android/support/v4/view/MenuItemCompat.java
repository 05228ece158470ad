package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat, keeping its obfuscated method names: b()
 * expands a menu item's collapsible action view and a() collapses it, through the framework
 * MenuItem.
 */
public final class MenuItemCompat
{
	private MenuItemCompat()
	{
	}

	/** expandActionView */
	public static boolean b(MenuItem item)
	{
		return item.expandActionView();
	}

	/** collapseActionView */
	public static boolean a(MenuItem item)
	{
		return item.collapseActionView();
	}
}
