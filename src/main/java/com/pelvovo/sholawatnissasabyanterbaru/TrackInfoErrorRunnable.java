package com.pelvovo.sholawatnissasabyanterbaru;

import android.widget.Toast;

/**
 * Runnable which runs when track info processor detects an error condition
 */
final class TrackInfoErrorRunnable implements Runnable {
	/** Calling Activity */
	final Audio268460 outer;
	/**
	 * Single-argument constructor for saving the activity 
	 * 
	 * @param outer Calling activity
	 */
	TrackInfoErrorRunnable(Audio268460 outer) {
		this.outer = outer;
	}

	/** Designated listener */
	@Override
	public final void run() {
		// Removing dialog 3 before the toast means the error shows without a dialog left open
		// behind it.
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
