package com.pelvovo.sholawatnissasabyanterbaru;

final class ShowTrackInfoTask
  implements Runnable
{
  final Audio268465 outer;
  final AudioItem item;
  
  ShowTrackInfoTask(Audio268465 paramAudio, AudioItem paramAudioItem)
  {
    outer = paramAudio;
    item = paramAudioItem;
  }
  
  /**
   * Shows track info from the item alone; fields with no source are blanked so values from an
   * earlier track don't show.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audio268465.access$5100(outer);
    Audio268465.access$5300(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackFile = item.file;
    Audio268465.access$4900(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
