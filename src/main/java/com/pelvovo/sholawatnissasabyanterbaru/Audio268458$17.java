package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268458$17 implements PlaylistInfoCallback {
    final Audio268458 owner;
    final AudioItem item;

    Audio268458$17(Audio268458 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        // Dialog 3 is removed before the info dialog 2 is shown.
        owner.removeDialog(3);
        Audio268458.stopRefreshIndicator(owner);
        owner.trackInfoTitle = item.title;
        // A null playlistInfo gives empty strings instead of nulls for the artist, album and year
        // fields.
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
        // The fields must be set before the view is prepared and refreshed, and showDialog must
        // come last.
        Audio268458.prepareTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Audio268458.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
}
