package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Runnable which runs on the UI thread in order to display track info dialog
 */
final class TrackInfoRunnable implements Runnable {
	/** Calling Activity */
	final Audio268460 outer;
	/** Audio item to render */
	final AudioItem item;
	/**
	 * Constructor for saving the activity and the item 
	 * 
	 * @param outer Calling activity
	 * @param item Item to open
	 */
	TrackInfoRunnable(Audio268460 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** Designated listener */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio268460.resetTrackInfo(outer);
		// Here the dialog is prepared before the fields are set, and refreshTrackInfoText is what
		// later puts the values into it.
		Audio268460.prepareTrackInfoDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio268460.refreshTrackInfoText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);  // implicit call to onPrepareDialog
	}
}
