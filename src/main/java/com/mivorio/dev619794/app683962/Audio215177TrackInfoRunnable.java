/*
 * Shows the track info dialog for an item, using only its title and description. It clears the
 * loader, the pending item and the progress dialog, then empties artist, album, year and shoutcast
 * before opening the info dialog with its scroll reset to the top.
 */
package com.mivorio.dev619794.app683962;

final class Audio215177TrackInfoRunnable
  implements Runnable
{
  final Audio215177 audio;
  final AudioItem item;
  
  Audio215177TrackInfoRunnable(Audio215177 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio215177.DIALOG_GET_TRACK_INFO);
    this.audio.trackInfoLoader = null;
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio215177.DIALOG_TRACK_INFO);
  }
}
