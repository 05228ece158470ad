package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Forwards stream metadata to the owner and keeps the URL of a malformed or unreachable station.
 */
final class Audio268456AudioCallback implements HtmlFetchTask.AudioCallback
{
	final Audio268456					owner;
	final AudioItem						item;

	Audio268456AudioCallback(Audio268456 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String url, int status)
	{
		// Any other status leaves lastBadHtml unchanged.
		switch (status)
		{
			case HtmlFetchTask.STATUS_MALFORMED:
			case HtmlFetchTask.STATUS_UNREACHABLE:
				owner.lastBadHtml = url;
				break;
		}
	}

}
