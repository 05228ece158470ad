package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Receives the HtmlFetchTask callbacks for an AudioItem.
 */
final class Audio268464AudioCallback implements HtmlFetchTask.AudioCallback {
		
	/** The AudioItem for which we'll look for HTML */
	final AudioItem		item;
	
	/** The owning activity */
	final Audio268464 activity;
	
	/**
	 * Creates a new listener with an AudioItem to fetch HTML for
	 * @param activity the owning activity
	 * @param item the AudioItem
	 */
	Audio268464AudioCallback(final Audio268464 activity, final AudioItem item) {
		// Both fields are fixed here, and every callback from this fetch reports against this
		// item.
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Called when the metadata for the AudioItem has been fetched
	 */
	@Override
	public final void onMetadata(final StreamMetadata meta) {
		// The HTML results go straight to the activity, tagged with the item they were fetched
		// for.
		this.activity.showTrackInfo(this.item, meta);
	}
	
	@Override
	public final void onStatus(final String url, final int status) {
		// Only codes -3 and -1 keep the stream's URL as the activity's lastBadHtml. All other
		// codes are ignored.
		switch (status) {
			// Both codes share one store, so the latest of them is the one kept.
			case HtmlFetchTask.STATUS_MALFORMED:
			case HtmlFetchTask.STATUS_UNREACHABLE:
				this.activity.lastBadHtml = url;
			break;
			
			default:
			break;
		}
	}
}
