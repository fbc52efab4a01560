package com.mivorio.dev619794.app683962;

final class Audio215301TrackInfoRunnable
implements Runnable {
    
    final Audio215177 audio;
    final AudioItem item;
    
    Audio215301TrackInfoRunnable(Audio215177 a, AudioItem i) {
        super();
        this.audio = a;
        this.item = i;
    }
    
    /**
     * Opens the info dialog with only the item's title and description. The metadata fields are
     * blanked so earlier values don't show.
     */
    public final void run() {
        audio.removeDialog(Audio215177.DIALOG_GET_TRACK_INFO);
        audio.trackInfoLoader = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio215177.DIALOG_TRACK_INFO);
    }
}
