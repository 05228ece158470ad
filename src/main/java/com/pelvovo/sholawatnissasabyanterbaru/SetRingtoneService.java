package com.pelvovo.sholawatnissasabyanterbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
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
		String action = ACTION_ERROR;
		try
		{
			File file = copy(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
			action = ACTION_RINGTONE_SET;
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
	}

	/**
	 * Copies the track into the public Ringtones, Notifications or Alarms folder, under its own
	 * file name.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException
	{
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		return file;
	}

	/**
	 * A bundled track sits under the playlist folder when one is set, e.g. "folder/file.mp3"; any
	 * other track is fetched from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		}
		return new URL(item.uri).openStream();
	}

	/**
	 * Adds the copy to the media store as a sound of the given type, replacing an entry left by an
	 * earlier copy of the same file.
	 */
	private Uri register(File file, String title, int type) throws IOException
	{
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
		if (mimeType != null)
		{
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = resolver.insert(table, values);
		if (uri == null)
		{
			throw new IOException(path + " was not added to the media store");
		}
		return uri;
	}
}
