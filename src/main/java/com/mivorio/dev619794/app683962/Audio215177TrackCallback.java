/*
 * Receives a track lookup's results for one item. A resolved track goes to the screen's track info
 * along with that item, and two status codes record the reported url on the screen.
 */
package com.mivorio.dev619794.app683962;

final class Audio215177TrackCallback
  implements TrackLookup.TrackCallback
{
  final Audio215177 audio;
  final AudioItem item;
  
  Audio215177TrackCallback(Audio215177 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResolved(Track track)
  {
    this.audio.showTrackInfo(this.item, track);
  }
  
  @Override
  public final void onStatusChanged(String url, int status)
  {
    // Only status codes -3 and -1 store the string; every other code is ignored.
    switch (status)
    {
    case -3: 
    case -1: 
      // Each matching status overwrites the field, so only the latest such url is kept.
      this.audio.lastBadHtml = url;
      break;
    default: 
      break;
    }
  }
}
