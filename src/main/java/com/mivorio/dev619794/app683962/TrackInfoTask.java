package com.mivorio.dev619794.app683962;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a track's information in the background and hands it to the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface MetadataListener {
        void onMetadata(String title, String album, String artist, String year);
    }

    /**
     * Reads the tags of an audio file with MediaMetadataRetriever and tells the listener title,
     * album, artist and year, each empty when the file has no such tag or cannot be read.
     */
    abstract static class TagTask<File> extends TrackInfoTask<File, String[]> {

        private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_YEAR};

        private final MetadataListener listener;

        TagTask(MetadataListener listener) {
            this.listener = listener;
        }

        /** Hands the file to the retriever. */
        abstract void setDataSource(MediaMetadataRetriever retriever, File file) throws IOException;

        @Override
        protected String[] doInBackground(File... files) {
            String[] tags = new String[KEYS.length];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, files[0]);
                for (int i = 0; i < KEYS.length; i++) {
                    String tag = retriever.extractMetadata(KEYS[i]);
                    tags[i] = tag != null ? tag : "";
                }
            } catch (IOException | RuntimeException e) {
                Arrays.fill(tags, "");
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(String[] tags) {
            listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
