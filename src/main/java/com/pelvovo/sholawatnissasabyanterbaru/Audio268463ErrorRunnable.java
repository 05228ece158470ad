package com.pelvovo.sholawatnissasabyanterbaru;

import android.widget.Toast;

final class Audio268463ErrorRunnable
    implements Runnable
{

    Audio268463ErrorRunnable(Audio268463 audio268463)
    {
        activity = audio268463;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio268463 activity;
}
