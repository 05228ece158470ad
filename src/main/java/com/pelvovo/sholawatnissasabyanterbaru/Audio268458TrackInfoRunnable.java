/*
 * Opens dialog 2 for an item using only its own title and description, with artist, album, year
 * and shoutcast set to empty; these are the same steps as the playlist-info callback's null case.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268458TrackInfoRunnable implements Runnable {
    final Audio268458 owner;
    final AudioItem item;

    Audio268458TrackInfoRunnable(Audio268458 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshIndicator();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
