package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Forwards stream metadata to the owner and keeps the stream's URL only for status codes -3 and -1.
 */
final class Audio268453AudioCallback implements HtmlFetchTask.AudioCallback
{
	final Audio268453					owner;
	final AudioItem						item;

	Audio268453AudioCallback(Audio268453 owner, AudioItem item)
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
