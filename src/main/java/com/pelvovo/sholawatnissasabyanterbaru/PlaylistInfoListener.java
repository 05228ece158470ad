package com.pelvovo.sholawatnissasabyanterbaru;

final class PlaylistInfoListener
  implements PlaylistInfoCallback
{
  final Audio268465 outer;
  final AudioItem item;
  
  PlaylistInfoListener(Audio268465 paramAudio, AudioItem paramAudioItem)
  {
    outer = paramAudio;
    item = paramAudioItem;
  }
  
  /**
   * Replaces dialog 3 with the track info dialog 2, filling fields from the item and any fetched
   * playlist info.
   */
  @Override
  public final void onPlaylistInfo(PlaylistInfo paramPlaylistInfo)
  {
    outer.removeDialog(3);
    Audio268465.access$5100(outer);
    outer.trackTitle = item.title;
    if (paramPlaylistInfo != null)
    {
      outer.trackArtist = paramPlaylistInfo.artist;
      outer.trackAlbum = paramPlaylistInfo.album;
      outer.trackGenre = paramPlaylistInfo.genre;
    }
    else
    {
      // A null info result still opens the dialog, with blank artist, album and genre instead of
      // stale values.
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackFile = item.file;
    Audio268465.access$4900(outer);
    outer.showingTrackInfo = true;
    Audio268465.access$5300(outer);
    outer.showDialog(2);
  }
}
