package com.mivorio.dev619794.app683962;

final class Audio215301InfoCallback
implements InfoCallback {
    
    final Audio215177 audio;
    final AudioItem item;
    
    Audio215301InfoCallback(Audio215177 a, AudioItem i) {
        super();
        this.audio = a;
        this.item = i;
    }
    
    /**
     * Null metadata blanks artist, album and year so values from an earlier track don't appear.
     * The station info is always cleared.
     */
    public final void onInfoLoaded(TrackMetadata trackMetadata) {
        audio.removeDialog(Audio215177.DIALOG_GET_TRACK_INFO);
        audio.trackInfoLoader = null;
        audio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog so the open flag is already true when the dialog is created.
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(Audio215177.DIALOG_TRACK_INFO);
    }
}
