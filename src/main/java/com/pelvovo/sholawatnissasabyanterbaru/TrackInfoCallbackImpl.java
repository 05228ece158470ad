package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Track info callback for one specific item. Called when the track info download
 * completes, with null if no info was found.
 */
final class TrackInfoCallbackImpl implements PlaylistInfoCallback {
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
	TrackInfoCallbackImpl(Audio268460 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** Designated listener */
	@Override
	public final void onPlaylistInfo(PlaylistInfo result) {
		// Dialog 3 is removed before the info dialog (2) is shown, so the two are never on screen
		// together.
		outer.removeDialog(3);
		// The reset happens before the fields are assigned, so no values left over from an earlier
		// track remain.
		Audio268460.resetTrackInfo(outer);

		outer.trackTitle = item.title;

		if (result != null) {
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackYear = result.year;
		} else {
			// With no result the fields are set to empty strings rather than null, so the text
			// refresh never sees null.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";

		outer.trackDescription = item.description;

		// The text is refreshed before prepareTrackInfoDialog and showDialog, so the dialog opens
		// with the current values.
		Audio268460.refreshTrackInfoText(outer);
		outer.showingTrackInfo = true;
		Audio268460.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
