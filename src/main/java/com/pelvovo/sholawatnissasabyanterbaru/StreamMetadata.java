package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * What a live stream's SHOUTcast status page (7.html) shows: the stream status (0 is offline),
 * the current, unique, peak and maximum listener counts, the bitrate in kbps and the song title.
 */
final class StreamMetadata
{
	/**
	 * All counts zero and the title empty. empty() returns this single instance.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	private StreamMetadata(int[] values, String songTitle)
	{
		// The fields are declared in a different order from the page, so this maps by position.
		currentListeners = values[0];
		status = values[1];
		peakListeners = values[2];
		maxListeners = values[3];
		uniqueListeners = values[4];
		bitrate = values[5];
		this.songTitle = songTitle;
	}

	/**
	 * The shared instance that stands for "no metadata"; the screens compare it by identity.
	 */
	static StreamMetadata empty()
	{
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads a status page, whose body is "current,status,peak,max,unique,bitrate,song title". The
	 * title may itself hold commas and may be missing. Returns null for anything else.
	 */
	static StreamMetadata parse(String page)
	{
		if (page == null)
		{
			return null;
		}
		// Strips tags, then splits at most 7 ways so commas stay in the title, e.g.
		// "<b>3,1,9,50,7,128,A, B</b>" gives title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Six fields means there is no title. Fewer fields is not a status page.
		if (fields.length < 6)
		{
			return null;
		}
		int[] values = new int[6];
		try
		{
			for (int i = 0; i < values.length; i++)
			{
				// Spaces around numbers are allowed. Any non-number rejects the whole page.
				values[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new StreamMetadata(values, fields.length == 7 ? fields[6].trim() : "");
	}
}
