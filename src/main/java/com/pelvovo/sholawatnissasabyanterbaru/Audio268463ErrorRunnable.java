/*
 * When run, removes dialog 3 from the activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.widget.Toast;

final class Audio268463ErrorRunnable
    implements Runnable
{

    Audio268463ErrorRunnable(Audio268463 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio268463 activity;
}
