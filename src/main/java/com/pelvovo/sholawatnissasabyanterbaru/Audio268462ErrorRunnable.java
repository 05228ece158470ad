/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import android.widget.Toast;

final class Audio268462ErrorRunnable implements Runnable {
   final Audio268462 outer;

   Audio268462ErrorRunnable(Audio268462 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
