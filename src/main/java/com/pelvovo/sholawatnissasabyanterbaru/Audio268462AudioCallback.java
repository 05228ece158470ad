/*
 * Forwards stream metadata for one AudioItem to Audio268462's track-info display, and stores the
 * URL of a fetch reported as malformed or unreachable.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268462AudioCallback implements HtmlFetchTask.AudioCallback {
   final Audio268462 outer;
   final AudioItem item;

   Audio268462AudioCallback(Audio268462 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {
      this.outer.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onStatus(String url, int status) {
      switch(status) {
      case HtmlFetchTask.STATUS_MALFORMED:
      case HtmlFetchTask.STATUS_UNREACHABLE:
         // The other status codes are ignored.
         this.outer.lastBadHtml = url;
         break;
      default:
      }
   }
}
