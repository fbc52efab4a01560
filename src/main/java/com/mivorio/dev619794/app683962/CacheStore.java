package com.mivorio.dev619794.app683962;

import com.mivorio.dev619794.app683962.CacheItem.Status;

/**
 * A cache of downloaded audio files, keyed by the uri each was downloaded from.
 */
interface CacheStore {

    /** Told each time an entry's status changes. */
    interface StatusListener {
        void onStatusChanged(String filename, Status status);
    }

    /** The entry, or CacheItem.empty() when there is none. */
    CacheItem getItem(String filename);

    /** The folder the cached files are kept in. */
    String getCachePath();

    void setListener(StatusListener listener);

    /** Sets how far the track has been listened to, in milliseconds. */
    void setProgress(String filename, int progress);

    void setProgressStatus(String filename, int progress, Status status);

    /** Sets the entry's status, making the entry when there is none. */
    void setStatus(String filename, Status status);

    void setPath(String filename, String filePath);

    /** Marks the entry's file as completely downloaded, or not. */
    void setComplete(String filename, boolean complete);

    boolean contains(String filename);

    /** True when the entry's file is completely downloaded. */
    boolean isCached(String filename);

    Status getStatus(String filename);

    String getFilePath(String filename);

    /** The name of the entry's file, without its folder. */
    String getFileName(String filename);

    /** A new path in the cache folder for the file downloaded from the uri. */
    String generatePath(String filename);
}
