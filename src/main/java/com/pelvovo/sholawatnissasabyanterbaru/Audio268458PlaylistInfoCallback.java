/*
 * Fills the owner's track-info fields for one item from a playlist lookup and then opens dialog 2,
 * after first clearing dialog 3 and the refresh indicator.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268458PlaylistInfoCallback implements PlaylistInfoCallback {
    final Audio268458 owner;
    final AudioItem item;

    Audio268458PlaylistInfoCallback(Audio268458 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        owner.removeDialog(3);
        owner.stopRefreshIndicator();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values from an earlier track remain.
        if (playlistInfo != null) {
            owner.trackInfoArtist = playlistInfo.artist;
            owner.trackInfoAlbum = playlistInfo.album;
            owner.trackInfoYear = playlistInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields must be set first; showDialog comes last, and onPrepareDialog fills the view
        // from them.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
