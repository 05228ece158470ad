/*
 * Drives Audio268465's context-menu entries through the AudioScreenTestSupport rule, with external
 * storage mounted before each test opens the screen. Track-info tests either pick the menu entry
 * for a bundled row or set trackInfoItem and show dialog 3 for remote and live-stream items, then
 * read the fields of the dialog that results. Live-stream cases point the item at a loopback
 * server that serves a status page, a plain page, or nothing. The system-sound tests set app-ops,
 * permissions, storage state and phone type on Robolectric shadows and check the dialogs, toast,
 * broadcast and stored setting.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info and system sounds from a row's context menu on screen Audio268465, beyond the jobs
 * that Audio268465Test runs. Its tracks are both bundled, so remote files and live streams are
 * handed to its track-info dialog directly.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio268465ContextMenuTest
{
	/**
	 * Context-menu entry values for the row menu; RINGTONE is also compared with item group ids in
	 * the telephony test.
	 */
	private static final int TRACK_INFO = 6, RINGTONE = 1, ALARM = 3;

	@Rule
	public final AudioScreenTestSupport<Audio268465> screen = new AudioScreenTestSupport<>(Audio268465.class);

	private final Application app = RuntimeEnvironment.getApplication();
	private Audio268465 activity;

	@Before
	public void setUp()
	{
		// Set before open so each test starts with storage available; the alarm test switches it
		// to removed afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = screen.open();
	}

	private Dialog dialog()
	{
		// Robolectric's latest dialog may already be dismissed, which the cancel test relies on to
		// compare the same object.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void cancellingTheProgressDialogStopsTheLookup()
	{
		// Holding tasks keeps the lookup from finishing, so the latest dialog is its progress
		// dialog when cancelled.
		screen.holdTasks(true);
		screen.contextItem(0, TRACK_INFO);
		Dialog progress = dialog();
		progress.cancel();
		screen.holdTasks(false);
		screen.settle();
		// The identity check shows no new dialog appeared once the held lookup was released, and
		// the null item shows the screen cleared it.
		assertTrue(dialog() == progress && !progress.isShowing());
		assertNull(activity.trackInfoItem);
	}

	/**
	 * Asks for the track info of an item as the context menu's entry does for its row; the screen's
	 * own tracks are both bundled.
	 */
	private void trackInfo(AudioItem item)
	{
		// Sets the item first and then shows dialog 3, as the context-menu entry does, and settle
		// lets the lookup run and its result dialog appear.
		activity.trackInfoItem = item;
		activity.showDialog(3);
		screen.settle();
	}

	@Test
	public void remoteFileInfoShowsItsTags()
	{
		// Port 1 is never reached; ShadowMediaMetadataRetriever answers by this exact URL, and
		// only the artist tag is set, so album stays null.
		String url = "http://127.0.0.1:1/remote.wav";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nissa");
		trackInfo(new AudioItem("Remote", "A remote file", url, AudioItem.Type.REMOTE));
		assertEquals("Remote", screen.trackInfo(R.id.title_text));
		assertEquals("Nissa", screen.trackInfo(R.id.artist_text));
		assertNull(screen.trackInfo(R.id.album_text));
	}

	/** Asks for the info of a live stream at the station, and returns the stream. */
	private AudioItem lookUpStation(String station)
	{
		// The stream sits at station + "/live", while the station's status page is served at
		// /7.html.
		AudioItem stream = new AudioItem("Radio", "Live", station + "/live", AudioItem.Type.LIVE_STREAM);
		trackInfo(stream);
		return stream;
	}

	@Test
	public void liveStreamInfoShowsTheStationsStatus() throws Exception
	{
		lookUpStation(screen.serve("/7.html", AudioScreenTestSupport.STATUS_PAGE));
		screen.assertStationInfo("Radio");
		// lastBadHtml stays null on a good status page; the malformed and unreachable cases set it
		// to the stream's uri.
		assertNull(activity.lastBadHtml);
	}

	@Test
	public void malformedStatusPageShowsTheItemAloneAndMarksTheStation() throws Exception
	{
		// A page that answers but is not the status page the screen expects.
		AudioItem stream = lookUpStation(screen.serve("/7.html", "<html><body>Not found</body></html>"));
		assertEquals("Radio", screen.trackInfo(R.id.title_text));
		assertEquals("Live", screen.trackInfo(R.id.description_text));
		assertNull(screen.trackInfo(R.id.shoutcast_text));
		assertEquals(stream.uri, activity.lastBadHtml);

		// The station is not asked again: the info dialog comes at once, with no lookup queued.
		screen.holdTasks(true);
		// Dismissing first makes the next dialog a new one; tasks are still held, so a showing
		// non-progress dialog and a null loaderTask prove no lookup was started.
		dialog().dismiss();
		trackInfo(stream);
		assertTrue(dialog().isShowing() && !(dialog() instanceof ProgressDialog));
		assertNull(activity.loaderTask);
	}

	@Test
	public void unreachableStationShowsTheItemAloneAndMarksTheStation() throws Exception
	{
		String station = screen.serve("/7.html", "");
		// The address is taken before the server stops, so the lookup goes to a station that is no
		// longer serving.
		screen.stopServers();
		AudioItem stream = lookUpStation(station);
		assertEquals("Radio", screen.trackInfo(R.id.title_text));
		assertNull(screen.trackInfo(R.id.shoutcast_text));
		assertEquals(stream.uri, activity.lastBadHtml);
	}

	private void allowWriteSettings(int mode)
	{
		// Sets the WRITE_SETTINGS app-op for this app's uid and package, which decides whether it
		// may write system settings.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private void clickButton(int which)
	{
		((AlertDialog) dialog()).getButton(which).performClick();
		screen.settle();
	}

	private String lastBroadcast()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void ringtoneAfterTheWriteSettingsGrantAndTheStoragePermission() throws Exception
	{
		// With writes denied the screen first asks for the write-settings grant; the rationale
		// flag makes it explain before asking for storage.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
		screen.contextItem(0, RINGTONE);
		assertEquals(activity.getString(R.string.write_settings_permission_request),
				shadowOf((AlertDialog) dialog()).getMessage());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// The op is allowed before the result arrives, as it would be on return from the system
		// settings screen.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(activity.getString(R.string.file_save_permission_request),
				shadowOf((AlertDialog) dialog()).getMessage());
		clickButton(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(storage, request.requestedPermissions[0]);

		// The grant comes before the result is delivered, matching the order the system uses.
		shadowOf(app).grantPermissions(storage);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		screen.settle();
		assertEquals("com.pelvovo.sholawatnissasabyanterbaru.SetRingtoneService.RINGTONE_SET", lastBroadcast());
		byte[] track;
		// The ringtone must match the bundled track1.wav byte for byte, read from the screen's
		// playlist folder in assets.
		try (InputStream in = app.getAssets().open("Audio268465/playlist_751157_495624_268465/track1.wav"))
		{
			track = in.readAllBytes();
		}
		try (InputStream in = app.getContentResolver().openInputStream(
				Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE))))
		{
			assertArrayEquals(track, in.readAllBytes());
		}
	}

	@Test
	public void withoutExternalStorageTheSoundIsRefused()
	{
		// Storage permission is granted, so only the removed storage can cause the refusal, and
		// the alarm setting stays unset.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.contextItem(0, ALARM);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	@Test
	public void withoutTelephonyNoRingtoneIsOffered()
	{
		// PHONE_TYPE_NONE makes the device report no telephony; the menu then holds four entries
		// and none in the ringtone group.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenu menu = screen.contextMenu(0);
		for (int i = 0; i < menu.size(); i++)
		{
			assertFalse(menu.getItem(i).getGroupId() == RINGTONE);
		}
		assertEquals(4, menu.size());
	}
}
