package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the ringtone, notification or alarm sound: copies it into the shared
 * folder of that sound type, registers the copy with the media store and sets it as the default.
 * Broadcasts RINGTONE_SET when done and ERROR when a step fails. The screens refuse live streams
 * before they start it.
 */
public class SetRingtoneService extends IntentService
{
	static final String EXTRA_AUDIO_ITEM = "com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = "com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step below succeeds, so exactly one broadcast is always sent.
		String action = ACTION_ERROR;
		// A null item or a failed open is opened inside the try, so it is caught below like any
		// later failure.
		try (InputStream in = open(item, folder))
		{
			// The default is switched only after the copy has been fully written.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(in, item, type));
			action = ACTION_RINGTONE_SET;
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		// setPackage keeps the broadcast inside this app.
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
	}

	/**
	 * A bundled track sits under the playlist folder when one is set, e.g. "folder/file.mp3"; any
	 * other track is fetched from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// An empty folder counts as none, and the bare track name is used.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * Adds the track to the media store as a sound of the given type, in the shared Ringtones,
	 * Notifications or Alarms folder under its own file name, and writes it there. Returns its
	 * media store entry; one left half written is removed.
	 */
	private Uri copy(InputStream in, AudioItem item, int type) throws IOException
	{
		// Any type other than alarm or notification goes to the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		// The file name is the URI's last path segment, e.g. "a/b.mp3" gives "b.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type comes from the extension alone. When it is unknown, the column is left
		// out.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		if (mimeType != null)
		{
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// Only the flag of the requested type is set. A type outside the three leaves all three
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// From Android 10 the entry is placed by its relative folder, and no file path is
			// given.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		}
		else
		{
			// Before Android 10 the media store is given the file's path in external storage.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}
		ContentResolver resolver = getContentResolver();
		// The entry is created before any bytes are written. A null result means nothing was
		// added.
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
		{
			throw new IOException(name + " was not added to the media store");
		}
		// A null stream fails at the first write with a NullPointerException, which the catch
		// below handles.
		try (OutputStream out = resolver.openOutputStream(uri))
		{
			// Copies in 8 KB chunks. read returns -1 only at the end of the stream.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Removes the half-written entry so no broken sound stays in the store, then rethrows
			// the original failure.
			resolver.delete(uri, null, null);
			throw e;
		}
		return uri;
	}
}
