/*
 * Receives results of an HtmlFetchTask for one AudioItem on behalf of an Audio268463 activity.
 * Metadata is passed to the activity's showTrackInfo together with the item. A malformed or
 * unreachable status records the URL in lastBadHtml, and every other status is ignored.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268463AudioCallback
    implements HtmlFetchTask.AudioCallback
{

    Audio268463AudioCallback(Audio268463 audio268463, AudioItem audioitem)
    {
        activity = audio268463;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onStatus(String url, int status)
    {
        switch(status)
        {
        default:
            return;

        case HtmlFetchTask.STATUS_MALFORMED: 
        case HtmlFetchTask.STATUS_UNREACHABLE: 
            activity.lastBadHtml = url;
            break;
        }
    }

    final Audio268463 activity;
    final AudioItem item;
}
