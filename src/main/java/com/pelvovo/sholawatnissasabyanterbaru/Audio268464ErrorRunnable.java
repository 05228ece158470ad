package com.pelvovo.sholawatnissasabyanterbaru;

import android.widget.Toast;

/** Used to dismiss the dialog and tell the user info was not
 * available. */
final class Audio268464ErrorRunnable implements Runnable {
	
	/** The owning activity */
	final Audio268464 activity;
	
	Audio268464ErrorRunnable(final Audio268464 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the toast. No info dialog is shown in this path,
		// so a lookup still running is cancelled and its late result shows nothing.
		this.activity.removeDialog(3);
		if (this.activity.trackInfoLoader != null) {
			this.activity.trackInfoLoader.cancel(true);
			// Set to null after cancel, so the same task is not cancelled again by a later check.
			this.activity.trackInfoLoader = null;
		}
		// Cleared together with the loader, so no item stays pending once the toast is shown.
		this.activity.pendingTrackItem = null;
		
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
