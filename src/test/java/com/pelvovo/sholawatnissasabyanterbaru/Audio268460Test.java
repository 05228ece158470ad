package com.pelvovo.sholawatnissasabyanterbaru;

/** Screen Audio268460 (two bundled tracks): the shared jobs. */
public class Audio268460Test extends AudioScreenJobsTest<Audio268460>
{
	/**
	 * The expected rows come from this string array, in order.
	 */
	public Audio268460Test()
	{
		super(Audio268460.class, R.array.Audio268460_track_titles);
	}
}
