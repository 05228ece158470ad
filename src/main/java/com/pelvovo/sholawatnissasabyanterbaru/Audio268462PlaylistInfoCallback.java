/*
 * Fills Audio268462's track-info fields from playlist info for one AudioItem, then closes dialog
 * 3, hides refresh progress and shows dialog 2.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268462PlaylistInfoCallback implements PlaylistInfoCallback {
   final Audio268462 outer;
   final AudioItem item;

   Audio268462PlaylistInfoCallback(Audio268462 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onPlaylistInfo(PlaylistInfo info) {
      this.outer.removeDialog(3);
      this.outer.hideRefreshProgress();
      this.outer.trackInfoTitle = this.item.title;
      // A null info clears artist, album and year to empty strings, so values from a previous
      // track are not kept.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // Resets scrolling, so each new track info opens at the top.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
