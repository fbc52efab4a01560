package com.mivorio.dev619794.app683962;

final class Audio215301TrackInfoRunnable
implements Runnable {
    
    final Audio215301 audio;
    final AudioItem item;
    
    Audio215301TrackInfoRunnable(Audio215301 a, AudioItem i) {
        super();
        this.audio = a;
        this.item = i;
    }
    
    /**
     * Opens the info dialog with only the item's URL and description. The metadata fields are
     * blanked so earlier values don't show.
     */
    public final void run() {
        audio.removeDialog(3);
        Audio215301.access$5100(audio);
        Audio215301.access$5300(audio);
        audio.infoUrl = item.url;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio215301.access$4900(audio);
        audio.infoDialogOpen = true;
        audio.showDialog(2);
    }
}
