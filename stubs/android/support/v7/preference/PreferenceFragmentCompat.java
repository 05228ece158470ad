package android.support.v7.preference;

import android.app.Fragment;

/**
 * Stand-in for the support library's preference fragment, on the framework Fragment. a() is the
 * hook in which a subclass adds its preferences.
 */
public abstract class PreferenceFragmentCompat extends Fragment
{
	public void a()
	{
	}
}
