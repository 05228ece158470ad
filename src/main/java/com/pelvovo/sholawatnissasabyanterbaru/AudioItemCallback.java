/*
 * Forwards the stream-fetch callbacks for one AudioItem to Audio268465. Metadata goes to
 * showTrackInfo, and a malformed or unreachable status records the URL in lastBadHtml.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

final class AudioItemCallback
  implements HtmlFetchTask.AudioCallback
{
  final Audio268465 outer;
  final AudioItem item;
  
  AudioItemCallback(Audio268465 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    outer.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onStatus(String url, int status)
  {
    // Only these status codes keep the station's URL
    switch (status)
    {
    // Any other status code is ignored.
    default: 
      return;
    case HtmlFetchTask.STATUS_MALFORMED: 
    case HtmlFetchTask.STATUS_UNREACHABLE: 
      outer.lastBadHtml = url;
      return;
    }
    
  }
}
