package com.pelvovo.sholawatnissasabyanterbaru;

/** Used to show the track info with only the basics known from the
 * AudioItem. */
final class Audio268464TrackInfoRunnable implements Runnable {
	
	/** The owning activity */
	final Audio268464 activity;
	
	/** AudioItem showing track info for*/
	final AudioItem item;
	
	Audio268464TrackInfoRunnable(final Audio268464 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback when the full info is not fetched. It stops the fetch so a late
		// result does not show a second dialog.
		this.activity.removeDialog(3);
		
		this.activity.trackInfoLoader = null;
		this.activity.pendingTrackItem = null;
		
		// Populate the TrackInfo strings with the basics we have on hand
		this.activity.trackInfoTitle = this.item.title;
		// Only the title and description are known. The rest are blanked so that an earlier
		// track's values do not show.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		
		// Reset so dialog 2 opens at the top.
		this.activity.trackInfoScrollY = 0;
		
		this.activity.showingTrackInfo = true;
		
		// Display the track info using the info we have on hand
		this.activity.showDialog(2);
	}
}
