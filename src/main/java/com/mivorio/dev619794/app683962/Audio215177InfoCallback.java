package com.mivorio.dev619794.app683962;

final class Audio215177InfoCallback
  implements InfoCallback
{
  final Audio215177 audio;
  final AudioItem item;
  
  Audio215177InfoCallback(Audio215177 paramAudio215177, AudioItem paramAudioItem)
  {
    this.audio = paramAudio215177;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onInfoLoaded(TrackMetadata paramTrackMetadata)
  {
    // The dialog with id 3 is removed before the info dialog opens.
    this.audio.removeDialog(3);
    Audio215177.access$5100(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Null metadata clears the fields to empty strings, so nothing carries over from the previous
    // track.
    if (paramTrackMetadata != null)
    {
      this.audio.trackInfoArtist = paramTrackMetadata.artist;
      this.audio.trackInfoAlbum = paramTrackMetadata.album;
      this.audio.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio215177.access$4900(this.audio);
    // The flag is set before showDialog(2), so the dialog sees it as true when it opens.
    this.audio.showingTrackInfo = true;
    Audio215177.access$5300(this.audio);
    this.audio.showDialog(2);
  }
}
