package com.mivorio.dev619794.app683962;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web.
 */
final class RemoteInfoTask extends TrackInfoTask.TagTask<String> {

    RemoteInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
