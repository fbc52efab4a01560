/*
 * Fetches /7.html from a station's host on a background thread, parses its one line into a Track,
 * and reports it to the listener on the main thread. A network failure yields null and unparsable
 * content yields the BAD_CONTENT sentinel; both reach onShoutcastInfo as Track.none(), and only
 * the sentinel also triggers onBadContent.
 */
package com.mivorio.dev619794.app683962;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast station's /7.html, whose body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, Track> {

    interface Listener {
        /** The station answered with something other than a 7.html line. */
        void onBadContent(String url);

        /** Track.none() when the station could not be read. */
        void onShoutcastInfo(Track info);
    }

    /**
     * Compared by identity in onPostExecute, so it must stay a separate instance from
     * Track.none().
     */
    private static final Track BAD_CONTENT = new Track(0, 0, 0, 0, 0, 0, "");

    private final Listener listener;
    private String url;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Track doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Stations answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A cancelled task stops reading and parses whatever has arrived so far.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to one character, so this decoding cannot fail.
                return parse(body.toString("ISO-8859-1"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static Track parse(String body) {
        // Tags are stripped first; the split limit of 7 keeps commas inside the song title, so
        // "12,1,40,100,30,128,Song, Live" gives the title "Song, Live".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return BAD_CONTENT;
        }
        try {
            return new Track(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return BAD_CONTENT;
        }
    }

    @Override
    protected void onPostExecute(Track info) {
        if (info == BAD_CONTENT) {
            listener.onBadContent(url);
        }
        listener.onShoutcastInfo(info != null && info != BAD_CONTENT ? info : Track.none());
    }
}
