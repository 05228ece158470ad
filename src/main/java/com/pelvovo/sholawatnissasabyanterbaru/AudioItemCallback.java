package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Forwards fetch results for one audio item back to the owning Audio268465.
 */
final class AudioItemCallback
  implements HtmlFetchTask.AudioCallback
{
  final Audio268465 outer;
  final AudioItem item;
  
  AudioItemCallback(Audio268465 paramAudio, AudioItem paramAudioItem)
  {
    outer = paramAudio;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    outer.showTrackInfo(item, paramStreamMetadata);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only these status codes keep their message
    switch (paramInt)
    {
    default: 
      return;
    case -3: 
    case -1: 
      outer.lastBadHtml = paramString;
      return;
    }
    
  }
}
