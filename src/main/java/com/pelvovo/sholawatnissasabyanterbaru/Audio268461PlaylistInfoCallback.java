/*
 * Handles playlist info for one item. It closes dialog 3, hides the refresh icon, fills the
 * activity's track-info fields and opens dialog 2 to show them.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268461PlaylistInfoCallback implements PlaylistInfoCallback
{
    final AudioItem item;
    final Audio268461 activity;

    Audio268461PlaylistInfoCallback(Audio268461 activity, AudioItem audioItem) {
        this.activity=activity;
        item = audioItem;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        activity.removeDialog(3);

        activity.hideRefreshIcon();

        // Title and description always come from the item itself. Artist, album and year come from
        // playlistInfo, or are cleared when it is null, so values from an earlier track never
        // linger.
        activity.trackInfoTitle = item.title;
        if (playlistInfo != null) {
            activity.trackInfoArtist = playlistInfo.artist;
            activity.trackInfoAlbum = playlistInfo.album;
            activity.trackInfoYear = playlistInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here because a playlist lookup provides no value
        // for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Resetting the scroll position makes the dialog open at the top of the new track's info.
        activity.scrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
