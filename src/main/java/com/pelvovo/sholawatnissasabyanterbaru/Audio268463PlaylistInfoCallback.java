/*
 * Fills the activity's track-info fields for one item from a PlaylistInfo result, after removing
 * dialog 3 and stopping the refresh spinner, then opens dialog 2. Title and description always
 * come from the item. Artist, album and year come from the result, or become empty strings when it
 * is null.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268463PlaylistInfoCallback
    implements PlaylistInfoCallback
{

    Audio268463PlaylistInfoCallback(Audio268463 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo)
    {
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        activity.trackInfoTitle = item.title;
        if(playlistInfo != null)
        {
            activity.trackInfoArtist = playlistInfo.artist;
            activity.trackInfoAlbum = playlistInfo.album;
            activity.trackInfoYear = playlistInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared on both branches, and the scroll position is reset to zero, so values from a
        // previously shown item are not carried over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio268463 activity;
    final AudioItem item;
}
