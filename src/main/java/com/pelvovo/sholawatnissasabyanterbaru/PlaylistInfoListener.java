/*
 * Receives the playlist info fetched for one AudioItem and fills Audio268465's track-info fields
 * from the info and the item. It then clears the pending loader task and item, removes dialog 3
 * and shows dialog 2.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class PlaylistInfoListener
  implements PlaylistInfoCallback
{
  final Audio268465 outer;
  final AudioItem item;
  
  PlaylistInfoListener(Audio268465 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onPlaylistInfo(PlaylistInfo info)
  {
    outer.removeDialog(3);
    outer.hideRefreshItem();
    outer.trackInfoTitle = item.title;
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else
    {
      // A null info result still opens the dialog, with blank artist, album and year instead of
      // stale values.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The Shoutcast field is always blanked here, whatever the info holds.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The scroll position is reset so the dialog opens at the top.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.loaderTask = null;
    outer.trackInfoItem = null;
    outer.showDialog(2);
  }
}
