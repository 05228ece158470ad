/*
 * Shows track info built only from the item's title and description, with every other field blank,
 * replacing dialog 3 with dialog 2.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268462TrackInfoRunnable implements Runnable {
   final Audio268462 outer;
   final AudioItem item;

   Audio268462TrackInfoRunnable(Audio268462 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.hideRefreshProgress();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      // Set before showDialog, which signals that track info is on screen.
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
