/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.widget.Toast;

final class Audio268461ErrorRunnable implements Runnable
{
    final Audio268461 activity;

    Audio268461ErrorRunnable(Audio268461 activity) {
        this.activity=activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
