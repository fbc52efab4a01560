/*
 * Gives an asset file's byte range to a MediaMetadataRetriever so the inherited tag task can read
 * its tags.
 */
package com.mivorio.dev619794.app683962;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
final class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        // The finally block closes the descriptor even when setDataSource throws, so each
        // descriptor handed in is consumed here.
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
