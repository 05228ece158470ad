package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Receives the PlaylistInfo fetched for an AudioItem and shows its track info.
 */
final class Audio268464PlaylistInfoCallback implements PlaylistInfoCallback {

	/** The AudioItem for which the info was fetched */
	final AudioItem		item;
	
	/** The owning activity */
	final Audio268464 activity;
	
	/**
	 * Creates a new listener with an AudioItem to fetch PlaylistInfo for
	 * @param activity the owning activity
	 * @param item the AudioItem
	 */
	Audio268464PlaylistInfoCallback(final Audio268464 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Called when the info for a PlaylistInfo has been fetched
	 */
	@Override
	public final void onPlaylistInfo(final PlaylistInfo playlistInfo) {
		// The progress dialog is removed before the info dialog is shown, so the two are never
		// open together.
		this.activity.removeDialog(3);
		
		// The lookup has finished, so the loader and the pending item are cleared. The error path
		// clears the same two fields.
		this.activity.trackInfoLoader = null;
		this.activity.pendingTrackItem = null;
		
		this.activity.trackInfoTitle = this.item.title;
		// A null PlaylistInfo still shows the dialog, with artist, album and year set to empty
		// strings.
		if (playlistInfo != null) {
			this.activity.trackInfoArtist = playlistInfo.artist;
			this.activity.trackInfoAlbum = playlistInfo.album;
			this.activity.trackInfoYear = playlistInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Playlist info never supplies a Shoutcast value, so this field is blanked for every
		// track.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		
		// Dialog 2 opens scrolled to the top for each track.
		this.activity.trackInfoScrollY = 0;
		
		this.activity.showingTrackInfo = true;
		
		this.activity.showDialog(2);
	}
}
