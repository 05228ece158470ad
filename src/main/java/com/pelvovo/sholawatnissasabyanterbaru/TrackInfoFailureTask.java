/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.widget.Toast;

final class TrackInfoFailureTask
  implements Runnable
{
  final Audio268465 outer;
  
  TrackInfoFailureTask(Audio268465 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
