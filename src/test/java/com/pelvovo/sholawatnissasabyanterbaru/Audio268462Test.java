/*
 * Runs the shared screen jobs for Audio268462 and checks cache requests on its bundled tracks:
 * download and cache on track2.wav add no cache entry, and delete on a cached track1.wav removes
 * its file and cached state.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Screen Audio268462 (two bundled tracks): the shared jobs, and the cache requests for bundled tracks. */
public class Audio268462Test extends AudioScreenJobsTest<Audio268462>
{
	public Audio268462Test()
	{
		super(Audio268462.class, R.array.Audio268462_track_titles);
	}

	@Test
	public void deleteReachesTheCacheAndBundledTracksAreNotDownloaded() throws Exception
	{
		screen.open();
		AudioCacheService cache = screen.service(AudioCacheService.class);
		// The file is made by hand at the path the cache would pick and marked complete, so delete
		// has a real file to remove.
		File file = new File(cache.generateFileName("track1.wav"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		cache.setPath("track1.wav", file.getPath());
		cache.setComplete("track1.wav", true);

		screen.pickContextItem(1, DOWNLOAD);
		screen.pickContextItem(1, CACHE);
		assertFalse(cache.contains("track2.wav"));
		screen.pickContextItem(0, DELETE);
		assertFalse(file.exists());
		assertFalse(cache.isCached("track1.wav"));
	}
}
