/*
 * A Runnable that shows track info for one item using only its title and description. It removes
 * dialog 3, clears the pending loader state, blanks the artist, album, year and Shoutcast fields,
 * resets the scroll position and shows dialog 2.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class ShowTrackInfoTask
  implements Runnable
{
  final Audio268465 outer;
  final AudioItem item;
  
  ShowTrackInfoTask(Audio268465 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.hideRefreshItem();
    outer.loaderTask = null;
    outer.trackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
