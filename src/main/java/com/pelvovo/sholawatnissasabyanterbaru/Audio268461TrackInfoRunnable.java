/*
 * Shows basic track info for one item when no further details are available. It closes dialog 3,
 * hides the refresh icon, fills title and description from the item and clears every other
 * track-info field.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268461TrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio268461 activity;

    Audio268461TrackInfoRunnable(Audio268461 activity, AudioItem audioItem) {
        this.activity=activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.hideRefreshIcon();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Scroll is reset so the dialog opens at the top of the info.
        activity.scrollY = 0;

        // show the track info even though it could not be refreshed
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
