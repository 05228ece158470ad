package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, kept in the app's default preferences.
 */
public final class PodcastPreferences
{
	private static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences()
	{
	}

	/**
	 * The player type by its stored name; STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		// valueOf throws IllegalArgumentException for a stored name that no PlayerType has, so
		// renaming a constant breaks saved settings.
		return name == null ? PlayerType.STREAM : PlayerType.valueOf(name);
	}
}
