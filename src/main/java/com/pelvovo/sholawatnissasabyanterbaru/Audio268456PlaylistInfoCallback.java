/*
 * Receives playlist info for one item, closes dialog 3 and the refresh indicator, and fills the
 * owner's trackInfo fields. Artist, album and year come from the result, or are empty strings when
 * it is null. It then resets scrolling to the top and opens dialog 2.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268456PlaylistInfoCallback implements PlaylistInfoCallback
{
	final Audio268456					owner;
	final AudioItem						item;

	Audio268456PlaylistInfoCallback(Audio268456 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onPlaylistInfo(PlaylistInfo result)
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
