/*
 * Handles a failed track-info request by removing the owner's dialog 3 and showing a long toast
 * that the info is unavailable.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.widget.Toast;

final class Audio268458ErrorRunnable implements Runnable {
    final Audio268458 owner;

    Audio268458ErrorRunnable(Audio268458 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
