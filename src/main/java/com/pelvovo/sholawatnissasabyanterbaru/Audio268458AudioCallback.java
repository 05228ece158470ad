/*
 * Relays fetch callbacks for one track to its Audio268458 owner: metadata goes straight to
 * onTrackInfoLoaded with the bound item, and a malformed or unreachable status records the URL on
 * the owner.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class Audio268458AudioCallback implements HtmlFetchTask.AudioCallback {
    final Audio268458 owner;
    final AudioItem item;

    Audio268458AudioCallback(Audio268458 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata info) {
        owner.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Every other status is ignored, so lastBadHtml keeps its earlier value.
        switch (status) {
            case HtmlFetchTask.STATUS_MALFORMED:
            case HtmlFetchTask.STATUS_UNREACHABLE:
                // Keep the response that could not be used
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
