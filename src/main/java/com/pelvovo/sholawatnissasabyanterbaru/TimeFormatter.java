package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Formats a playback time for the controls: "m:ss", or "h:mm:ss" from one hour up.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String format(int millis)
	{
		// Truncates to whole seconds, e.g. 3725999 gives "1:02:05" and 59999 gives "0:59".
		int totalSeconds = millis / 1000;
		int hours = totalSeconds / 3600;
		int minutes = totalSeconds / 60 % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0)
		{
			return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
		}
		return minutes + ":" + twoDigits(seconds);
	}

	private static String twoDigits(int value)
	{
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
