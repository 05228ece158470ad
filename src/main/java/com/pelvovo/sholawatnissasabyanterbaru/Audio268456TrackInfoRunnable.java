/*
 * Closes dialog 3 and the refresh indicator, then opens dialog 2 with only the item's title and
 * description. The other trackInfo fields are set to empty strings and scrolling starts at the
 * top.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268456TrackInfoRunnable implements Runnable
{
	final Audio268456					owner;
	final AudioItem						item;

	Audio268456TrackInfoRunnable(Audio268456 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideRefreshProgress();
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
