package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads an audio cache map from its index file in the app's files folder, off the main thread,
 * and answers with AudioCacheLoader.broadcast.LOADED carrying FILENAME and the map as
 * AUDIO_CACHE, or with ERROR and FILENAME when the file cannot be read. A file never saved loads
 * as an empty map, so that the cache service takes the name and saves to it later.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME");
		// The answer starts as ERROR and becomes LOADED only when readCache returns. A null or
		// empty name, or any exception, is therefore reported as ERROR.
		Intent resultIntent = new Intent("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheLoader.broadcast.ERROR");
		if (fileName != null && fileName.length() > 0)
		{
			try
			{
				AudioCacheMap cache = readCache(fileName);
				resultIntent.setAction("com.pelvovo.sholawatnissasabyanterbaru.AudioCacheLoader.broadcast.LOADED");
				resultIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.AUDIO_CACHE", cache);
			}
			catch (Exception e)
			{
				// An unreadable or damaged file is reported as ERROR.
			}
		}
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast is limited to this app's own package.
		resultIntent.setPackage(getPackageName());
		// The name is sent back even when it is null, so a listener can match the answer to its
		// request.
		resultIntent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.extra.FILENAME", fileName);
		sendBroadcast(resultIntent);
	}

	private AudioCacheMap readCache(String fileName) throws IOException, JSONException
	{
		try
		{
			return AudioCacheMap.fromJson(new String(new AtomicFile(getFileStreamPath(fileName)).readFully(), StandardCharsets.UTF_8));
		}
		catch (FileNotFoundException e)
		{
			return new AudioCacheMap();
		}
	}
}
