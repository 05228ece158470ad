/*
 * Checks the app's start under Robolectric with native graphics: the Application's static context
 * is the test application, MainActivity's list holds nine entries and starts Audio268465 from the
 * ninth row, and Audio268465's Up button starts MainActivity and finishes. The first test builds
 * MainActivity itself, prints its title and rows, and writes a PNG of its window. The second test
 * opens its screen through the AudioScreenTestSupport rule.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The app's start: the Application runs, the first screen opens a screen, and Up leads back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
	/**
	 * Only the Up test uses this rule's open(); the first test builds its own MainActivity.
	 */
	@Rule
	public final AudioScreenTestSupport<Audio268465> audioScreen = new AudioScreenTestSupport<>(Audio268465.class);

	@Test
	public void firstScreenListsTheNineScreensAndOpensOne() throws Exception
	{
		assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getContext());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.getListView();
		// Lays the list out at a phone-sized 1080×1920 so that its rows exist as child views for
		// getChildAt(8) below.
		list.layout(0, 0, 1080, 1920);
		assertEquals(9, list.getAdapter().getCount());

		// What the screen shows, printed, and drawn into a PNG under target/.
		System.out.println(activity.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode is what lets
		// draw render real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so target/ must already exist when this runs.
		try (FileOutputStream out = new FileOutputStream(new File("target", "first-screen.png")))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// Index 8 is the ninth and last entry, and the cast means each row view must be a
		// TextView.
		View row = list.getChildAt(8);
		assertEquals(activity.getString(R.string.Audio268465_activity_title), ((TextView) row).getText().toString());
		// Position and id are both 8; Robolectric records the intent instead of launching, and the
		// shadow hands it back below.
		list.performItemClick(row, 8, 8);
		Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(activity.getPackageName() + ".Audio268465", started.getComponent().getClassName());
	}

	@Test
	public void aScreenShowsItsTitleAndUpLeadsToTheFirstScreen()
	{
		Audio268465 screen = audioScreen.open();
		assertEquals(screen.getString(R.string.Audio268465_activity_title), screen.getActionBar().getTitle().toString());

		// A RoboMenuItem with android.R.id.home stands for a tap on the action bar's Up button.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// The screen must both start MainActivity and finish itself, so Up does not leave it on
		// the back stack.
		assertTrue(screen.isFinishing());
	}
}
