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
        audio.removeDialog(3);
        Audio215177.access$5100(audio);
        Audio215177.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio215177.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
