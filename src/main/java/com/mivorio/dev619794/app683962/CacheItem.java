package com.mivorio.dev619794.app683962;

/**
 * One entry of the audio cache.
 */
final class CacheItem {

    enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;
    /** True when the file is completely downloaded. */
    boolean downloaded;
    String path = "";
    /** How far the track has been listened to, in milliseconds. */
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
