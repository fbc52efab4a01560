package com.mivorio.dev619794.app683962;

/**
 * What a SHOUTcast station's 7.html reports: listeners, status, bitrate and the song on air.
 */
final class Track {

    private static final Track NONE = new Track(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the station's source is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    Track(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No station data; compared by identity. */
    static Track none() {
        return NONE;
    }

    String getSongTitle() {
        return songTitle;
    }
}
