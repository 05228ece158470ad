/*
 * Checks that SetRingtoneService, given the Intent a screen builds from an AudioItem, its asset
 * folder and a RingtoneManager type, copies a bundled track into the media store and sets it as
 * the matching system sound. setAsSound builds the service with Robolectric and calls
 * onHandleIntent directly on the test thread. lastBroadcast reads the app's latest broadcast so
 * the tests can tell RINGTONE_SET from ERROR.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService started with the Intent a screen's setAsSound sends, for a bundled track. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String FOLDER = "Audio268465/playlist_751157_495624_268465";
	private final Application app = RuntimeEnvironment.getApplication();

	private void setAsSound(String uri, int type)
	{
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_ITEM",
				new AudioItem("Track 1", "", uri, AudioItem.Type.ASSET));
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_TYPE", type);
		// Calling onHandleIntent directly runs the work at once, so its results can be checked on
		// the next line.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
	}

	private String lastBroadcast()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws if nothing has been broadcast yet.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void bundledTrackBecomesTheRingtoneNotificationAndAlarmSound() throws Exception
	{
		byte[] track;
		try (InputStream in = app.getAssets().open(FOLDER + "/track1.wav"))
		{
			track = in.readAllBytes();
		}
		// These four arrays run in parallel: entry i of each belongs to the same sound type.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
		ContentResolver resolver = app.getContentResolver();
		for (int i = 0; i < types.length; i++)
		{
			setAsSound("track1.wav", types[i]);

			assertEquals("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET", lastBroadcast());
			// The system setting for this type holds the new content URI; reading that URI back
			// must give the asset's exact bytes.
			Uri sound = Uri.parse(Settings.System.getString(resolver, settings[i]));
			try (InputStream in = resolver.openInputStream(sound))
			{
				assertArrayEquals(track, in.readAllBytes());
			}
			// The stored relative path must start with the directory for this type, for example
			// DIRECTORY_RINGTONES for a ringtone.
			try (Cursor row = resolver.query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null))
			{
				assertTrue(row.moveToFirst());
				assertTrue(row.getString(0).startsWith(folders[i]));
			}
			List<ShadowContentResolver.InsertStatement> inserts = shadowOf(resolver).getInsertStatements();
			// The last insert belongs to this type, and only its own flag is true; at i = 1, only
			// IS_NOTIFICATION.
			ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
			for (int j = 0; j < flags.length; j++)
			{
				assertEquals(i == j, values.getAsBoolean(flags[j]));
			}
		}
	}

	@Test
	public void missingTrackIsReportedAsError()
	{
		setAsSound("missing.wav", RingtoneManager.TYPE_ALARM);

		assertEquals("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.ERROR", lastBroadcast());
		// When the asset is missing, the alarm setting stays unset.
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
	}
}
