package com.mivorio.dev619794.app683962;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web; a file that cannot be read has none.
 */
final class RemoteInfoTask extends TrackInfoTask<String, String[]> {

    private final MetadataListener listener;

    RemoteInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
