/*
 * Robolectric tests of the track info dialog opened from a playlist row's context menu. Each test
 * sets up tracks (the shipped playlist through host.startScreen, or a one-track playlist through
 * TrackArrays via screenWith), supplies tags through ShadowMediaMetadataRetriever or a station
 * page from LocalServer, picks "Track info", and reads the dialog's text views. The stream tests
 * also cover remembering a page without a station line, a failed fetch, and cancelling the
 * progress dialog shown while the page loads.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Going by the stream test's expectations, 3 becomes the listener count, 12 the peak, 100 the
     * maximum, 2 the unique count, 128 the bitrate and the last field the tune title.
     */
    private static final String STATION_LINE = "<html><body>3,1,12,100,2,128,Tune Title</body></html>";

    private final Host host = new Host();

    private Audio215177 screenWith(String type, String uri) {
        // The arrays are set before the activity is built because Screen wraps its resources the
        // first time it reads them.
        TrackArrays.set(new String[] {uri}, new String[] {"Station"}, new String[] {"A station on this machine"},
                new String[] {type});
        Audio215177 screen = Robolectric.buildActivity(TrackArrays.Screen.class).setup().get();
        host.pump();
        return screen;
    }

    /** Asks for the row's track info and waits for the info dialog. */
    private Dialog trackInfo(Audio215177 screen, int row) {
        host.pickFromContextMenu(screen, row, "Track info");
        // A ProgressDialog can be the latest dialog while a stream's page loads, so the wait holds
        // out for a shown dialog of another kind.
        host.until(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE yields null, so a null expectation means the field is hidden,
        // not just empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTracksInfoShowsItsTagsWithThePlaylistTitleForAMissingOne() {
        Audio215177 screen = host.startScreen();
        // Every file descriptor source maps to the key "asset", so tags added under that key are
        // found for whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");

        // No title tag is added, so "Middle Tone", like the description, comes from row 1 of the
        // shipped playlist.
        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Middle Tone", text(dialog, R.id.title_text));
        assertEquals("Mivorio", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("Three seconds of a 440 Hz sine wave.", text(dialog, R.id.description_text));
    }

    @Test
    public void aWebTracksInfoShowsItsTags() {
        String uri = "http://127.0.0.1:9/song.ogg";
        // Web tracks are looked up by their URI string, so tags are added under the same string
        // the playlist holds.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(screenWith("url", uri), 0);

        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.artist_text));
    }

    @Test
    public void aStreamsInfoShowsTheStationsLine() throws Exception {
        // Only /7.html is served; the hit count checked in the next test shows the screen reads
        // the station line from that path on the stream's server.
        try (LocalServer station = new LocalServer().serve("/7.html", "text/html", STATION_LINE)) {
            Dialog dialog = trackInfo(screenWith("stream", station.url("/stream")), 0);

            String nl = System.getProperty("line.separator");
            // The playlist title and the tune title are joined by a blank line built from the
            // platform line separator.
            assertEquals("Station" + nl + nl + "Tune Title", text(dialog, R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 12" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals(null, text(dialog, R.id.artist_text));
        }
    }

    @Test
    public void badContentIsRememberedAndAFailedFetchShowsThePlaylistsFields() throws Exception {
        // A page with no station line counts as bad content: no status is shown, and the stream's
        // URL is kept in lastBadHtml.
        try (LocalServer station = new LocalServer().serve("/7.html", "text/html", "<html><body>Welcome</body></html>")) {
            Audio215177 screen = screenWith("stream", station.url("/stream"));
            Dialog dialog = trackInfo(screen, 0);
            assertEquals("Station", text(dialog, R.id.title_text));
            assertEquals(null, text(dialog, R.id.shoutcast_text));
            assertEquals(station.url("/stream"), screen.lastBadHtml);

            dialog.dismiss();
            trackInfo(screen, 0);
            // One hit after two requests shows that the remembered bad URL is not fetched a second
            // time.
            assertEquals(1, station.hits("/7.html"));
        }
        // A 404 with an empty body falls back to the playlist's fields just like bad content.
        try (LocalServer station = new LocalServer().serve("/7.html", 404, "text/html", new byte[0], 0)) {
            Dialog dialog = trackInfo(screenWith("stream", station.url("/stream")), 0);
            assertEquals("Station", text(dialog, R.id.title_text));
            assertEquals(null, text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        try (LocalServer station = new LocalServer().serve("/7.html", 200, "text/html",
                STATION_LINE.getBytes(StandardCharsets.UTF_8), 1000)) {
            Audio215177 screen = screenWith("stream", station.url("/stream"));
            host.pickFromContextMenu(screen, 0, "Track info");
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            host.pump();

            // The sleep outlasts the server's 1000 ms setting, so the response has had time to
            // arrive before the checks.
            Thread.sleep(1500);
            host.pass(Duration.ofMillis(100));
            assertFalse(screen.showingTrackInfo);
            // No info dialog followed the cancel: the progress dialog is still the latest one and
            // the loader has been cleared.
            assertEquals(progress, ShadowDialog.getLatestDialog());
            assertEquals(null, screen.trackInfoLoader);
        }
    }
}
