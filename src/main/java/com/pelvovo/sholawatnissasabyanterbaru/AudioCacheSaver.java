package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an audio cache map to its index file in the app's files folder, off the main thread, and
 * answers with AudioCacheSaver.broadcast.SAVED, or ERROR, carrying the same FILENAME. The old
 * file stays whole until the new one is complete.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUDIO_CACHE");
		String result = "ERROR";
		// A missing name or map skips the write, and the answer is ERROR.
		if (fileName != null && fileName.length() > 0 && cache != null)
		{
			AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
			FileOutputStream out = null;
			try
			{
				// startWrite writes to a separate file. The old index is replaced only by
				// finishWrite, so a failure before that point leaves it intact.
				out = file.startWrite();
				out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
				file.finishWrite(out);
				result = "SAVED";
			}
			catch (Exception e)
			{
				if (out != null)
				{
					// out is null when startWrite itself threw. Otherwise failWrite drops the
					// partial file and keeps the earlier index.
					file.failWrite(out);
				}
			}
		}
		// The action ends in either SAVED or ERROR, taken from result.
		Intent resultIntent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.setPackage(getPackageName());
		resultIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME", fileName);
		sendBroadcast(resultIntent);
	}
}
