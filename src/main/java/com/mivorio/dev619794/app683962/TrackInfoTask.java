package com.mivorio.dev619794.app683962;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's information in the background and hands it to the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface MetadataListener {
        void onMetadata(String title, String album, String artist, String year);
    }

    /** Title, album, artist and year, each empty when the file has no such tag. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String tag = retriever.extractMetadata(keys[i]);
            tags[i] = tag != null ? tag : "";
        }
        return tags;
    }

    /** Tags that could not be read count as empty. */
    static void deliver(MetadataListener listener, String[] tags) {
        if (tags == null) {
            tags = new String[] {"", "", "", ""};
        }
        listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }
}
