package com.mivorio.dev619794.app683962;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file; a file that cannot be read has none.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
