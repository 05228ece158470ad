/*
 * Shows track info for an item with no fetched data. It removes dialog 3, stops the spinner, fills
 * in the item's title and description, and blanks artist, album, year and shoutcast. It then
 * resets the scroll, flags the info as showing and opens dialog 2.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268463TrackInfoRunnable
    implements Runnable
{

    Audio268463TrackInfoRunnable(Audio268463 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio268463 activity;
    final AudioItem item;
}
