package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268463PlaylistInfoCallback
    implements PlaylistInfoCallback
{

    Audio268463PlaylistInfoCallback(Audio268463 audio268463, AudioItem audioitem)
    {
        activity = audio268463;
        item = audioitem;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistinfo)
    {
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        activity.trackInfoTitle = item.title;
        if(playlistinfo != null)
        {
            activity.trackInfoArtist = playlistinfo.artist;
            activity.trackInfoAlbum = playlistinfo.album;
            activity.trackInfoYear = playlistinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio268463 activity;
    final AudioItem item;
}
