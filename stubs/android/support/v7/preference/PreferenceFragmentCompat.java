package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Stand-in for the support library's preference fragment, on the framework Fragment.
 * onCreatePreferences is the hook in which a subclass adds its preferences.
 */
public abstract class PreferenceFragmentCompat extends Fragment
{
	/**
	 * Nothing here calls it, unlike the library, which calls it from onCreate.
	 */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
