package com.mivorio.dev619794.app683962;

final class Audio215177TrackInfoRunnable
  implements Runnable
{
  final Audio215177 audio;
  final AudioItem item;
  
  Audio215177TrackInfoRunnable(Audio215177 paramAudio215177, AudioItem paramAudioItem)
  {
    this.audio = paramAudio215177;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Fallback path: only the title and description come from the item, and every other info field
    // is emptied.
    this.audio.removeDialog(3);
    Audio215177.access$5100(this.audio);
    Audio215177.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio215177.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
