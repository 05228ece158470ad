package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Forwards stream metadata to the owner and keeps the HTML text only for status codes -3 and -1.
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
	public final void onStatus(String badHtml, int status)
	{
		// Any other status leaves lastBadHtml unchanged.
		switch (status)
		{
			case -3:
			case -1:
				owner.lastBadHtml = badHtml;
				break;
		}
	}

}
