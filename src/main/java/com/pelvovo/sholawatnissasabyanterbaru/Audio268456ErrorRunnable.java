/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.widget.Toast;

final class Audio268456ErrorRunnable implements Runnable
{
	final Audio268456					owner;

	Audio268456ErrorRunnable(Audio268456 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
