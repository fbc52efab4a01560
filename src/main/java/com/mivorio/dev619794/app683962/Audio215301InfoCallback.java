package com.mivorio.dev619794.app683962;

final class Audio215301InfoCallback
implements InfoCallback {
    
    final Audio215301 audio;
    final AudioItem item;
    
    Audio215301InfoCallback(Audio215301 a, AudioItem i) {
        super();
        this.audio = a;
        this.item = i;
    }
    
    /**
     * Null metadata blanks title, artist and album so values from an earlier track don't appear.
     * The comment is always cleared.
     */
    public final void onInfoLoaded(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio215301.access$5100(audio);
        audio.infoUrl = item.url;
        if (trackMetadata != null) {
            audio.infoTitle = trackMetadata.title;
            audio.infoArtist = trackMetadata.artist;
            audio.infoAlbum = trackMetadata.album;
        } else {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio215301.access$4900(audio);
        // Set before showDialog(2) so the open flag is already true when the dialog is created.
        audio.infoDialogOpen = true;
        Audio215301.access$5300(audio);
        audio.showDialog(2);
    }
}
