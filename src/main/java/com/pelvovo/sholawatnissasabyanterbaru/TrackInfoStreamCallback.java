package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * HTML fetch task callback implementation for one specific track and one specific context. 
 * Passes the track info to "showTrackInfo".
 */
final class TrackInfoStreamCallback implements HtmlFetchTask.AudioCallback {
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
	TrackInfoStreamCallback(Audio268460 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** Designated listener */
	@Override
	public final void onMetadata(StreamMetadata result) {
		Audio268460.showTrackInfo(outer, item, result);
	}
	@Override
	public final void onStatus(String url, int status) {
		// Only these two codes keep the URL on the activity, and all other codes are
		// ignored.
		switch (status) {
			case HtmlFetchTask.STATUS_MALFORMED:
			case HtmlFetchTask.STATUS_UNREACHABLE:
			{
				outer.lastBadHtml = url;
				break;
			}
		}
	}
}
