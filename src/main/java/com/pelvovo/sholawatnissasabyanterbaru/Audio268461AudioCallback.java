/*
 * Forwards HtmlFetchTask results for a single AudioItem to the Audio268461 activity. Metadata goes
 * to showTrackInfo together with that item. For a malformed or unreachable status the HTML is
 * stored in the activity's lastBadHtml, and every other status is ignored.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268461AudioCallback implements HtmlFetchTask.AudioCallback
{
    final AudioItem item;
    final Audio268461 activity;

    Audio268461AudioCallback(Audio268461 activity, AudioItem audioItem) {
        this.activity=activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(String html, int status) {

        // Only these two statuses record anything; other statuses leave lastBadHtml unchanged.
        switch (status) {
            case HtmlFetchTask.STATUS_MALFORMED:
            case HtmlFetchTask.STATUS_UNREACHABLE:
                // remember the HTML that could not be used
                activity.lastBadHtml = html;
                break;
        }
    }
}
