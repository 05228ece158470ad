package com.pelvovo.sholawatnissasabyanterbaru;

/** Screen Audio268458: a bundled track, a remote file and a live stream, as its track data lists them. */
public class Audio268458Test extends AudioScreenRemoteJobsTest<Audio268458>
{
	/**
	 * The expected rows come from this string array, in order.
	 */
	public Audio268458Test()
	{
		super(Audio268458.class, R.array.Audio268458_track_titles);
	}
}
