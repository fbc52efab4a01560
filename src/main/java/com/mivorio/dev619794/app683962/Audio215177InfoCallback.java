package com.mivorio.dev619794.app683962;

final class Audio215177InfoCallback
  implements InfoCallback
{
  final Audio215177 audio;
  final AudioItem item;
  
  Audio215177InfoCallback(Audio215177 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackMetadata metadata)
  {
    // The progress dialog is removed before the info dialog opens.
    this.audio.removeDialog(Audio215177.DIALOG_GET_TRACK_INFO);
    this.audio.trackInfoLoader = null;
    this.audio.trackInfoTitle = this.item.title;
    // Null metadata clears the fields to empty strings, so nothing carries over from the previous
    // track.
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // The flag is set before showDialog, so the dialog sees it as true when it opens.
    this.audio.showingTrackInfo = true;
    this.audio.pendingTrackItem = null;
    this.audio.showDialog(Audio215177.DIALOG_TRACK_INFO);
  }
}
