package com.mivorio.dev619794.app683962;

final class Audio215177TrackCallback
  implements TrackLookup.TrackCallback
{
  final Audio215177 audio;
  final AudioItem item;
  
  Audio215177TrackCallback(Audio215177 paramAudio215177, AudioItem paramAudioItem)
  {
    this.audio = paramAudio215177;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResolved(Track paramTrack)
  {
    Audio215177.access$3100(this.audio, this.item, paramTrack);
  }
  
  @Override
  public final void onStatusChanged(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 store the string; every other code is ignored.
    switch (paramInt)
    {
    case -3: 
    case -1: 
      this.audio.lastBadHtml = paramString;
      break;
    default: 
      break;
    }
  }
}
