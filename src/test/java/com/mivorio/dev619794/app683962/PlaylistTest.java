/*
 * Checks Playlist and its nested Builder, PlaylistStorage and PlaylistExpander directly, without a
 * screen or service. shipped builds the three-track playlist from the array resources the app
 * ships; the storage tests save it to a JSON file and load it back, and the expansion tests serve
 * an M3U list from a LocalServer and check which tracks take the place of the list's entry. Both
 * storage and expander can be cancelled, and a cancelled one reports isCancelled and gives null
 * from toPlaylist.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new Playlist, so matches and isSameAs compare two separate builds rather
     * than one object with itself.
     */
    private Playlist shipped() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio215177/playlist";
        // This class name is checked again after a save and load, proving it is stored.
        builder.className = "Screen";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // fromResources reads four parallel arrays, and entry i of each makes track i, so index 1
        // is middle_tone.ogg with title "Middle Tone" and type asset.
        return builder.fromResources(app, R.array.Audio215177_track_files, R.array.Audio215177_track_titles,
                R.array.Audio215177_track_descriptions, R.array.Audio215177_track_types).build();
    }

    @Test
    public void theBuilderMakesOneTrackPerArrayEntry() {
        Playlist playlist = shipped();
        assertEquals(3, playlist.size());
        AudioItem middle = playlist.get(1);
        assertEquals("middle_tone.ogg", middle.uri);
        assertEquals("Middle Tone", middle.title);
        assertEquals("Three seconds of a 440 Hz sine wave.", middle.description);
        assertEquals(AudioItem.Type.ASSET, middle.type);
        // The folder is the part of the id "Audio215177/playlist" before the slash.
        assertEquals("Audio215177", playlist.folder);
        assertFalse(Playlist.isExpandable(app, R.array.Audio215177_track_types, R.array.Audio215177_track_files));

        // indexOf answers both for a uri string and for an item.
        assertEquals(2, playlist.indexOf("high_tone.ogg"));
        assertEquals(1, playlist.indexOf(middle));
        assertTrue(playlist.matches(shipped()));
        assertTrue(playlist.isSameAs(shipped()));
    }

    @Test
    public void storageSavesEveryFieldAndLoadsItBack() throws Exception {
        Playlist playlist = shipped();
        // Shuffle mode, shuffled order, current index and player state are all set away from a
        // fresh build's values so that the reloaded copy proves each is stored rather than
        // defaulted.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        playlist.playerState = AudioService.State.Paused;
        // Taken before save, so the stored timestamp must lie between this and the time after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStorage(playlist).save(app, "saved.json");

        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, "saved.json");
        Playlist loaded = storage.toPlaylist(app);
        assertTrue(storage.timestamp >= before && storage.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.matches(playlist));
        // hasSameOrder shows the shuffled order itself comes back, not only the same set of
        // tracks.
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals("Screen", loaded.className);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(AudioService.State.Paused, loaded.playerState);
        assertEquals("Three seconds of a 660 Hz sine wave.", loaded.get(2).description);
    }

    @Test
    public void storageRefusesAMissingFileAndStopsWhenCancelled() throws Exception {
        // A name never saved makes load throw FileNotFoundException; the AssertionError fails the
        // test if load returns instead.
        try {
            new Playlist.PlaylistStorage().load(app, "missing.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // No playlist was saved under that name.
        }
        new Playlist.PlaylistStorage(shipped()).save(app, "saved.json");
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        // cancelMode is set before load, so a file that does exist still yields no playlist.
        storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
        storage.load(app, "saved.json");
        assertTrue(storage.isCancelled());
        assertNull(storage.toPlaylist(app));
    }

    @Test
    public void expandingReplacesEachM3uEntryByTheTracksItLists() throws Exception {
        // The list mixes an #EXTM3U header, an #EXTINF with 123 and a title before a relative
        // file, a plain comment line, an #EXTINF with -1 before an absolute address, a blank line
        // and an address with no #EXTINF.
        String m3u = "#EXTM3U\n#EXTINF:123,First Song\nfirst.mp3\n# a comment\n#EXTINF:-1,Live Radio\n"
                + "http://127.0.0.1:9/live\n\nhttp://127.0.0.1:9/untitled.mp3\n";
        try (LocalServer server = new LocalServer().serve("/list.m3u", "audio/x-mpegurl", m3u)) {
            String[] files = {"low_tone.ogg", server.url("/list.m3u")};
            assertEquals(AudioItem.Type.PLAYLIST, AudioItem.Type.fromSpelling("playlist"));
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
            Playlist expanded = expander.expand(files, new String[] {"Low Tone", "List"},
                    new String[] {"Low", "From the list"}, new String[] {"asset", "playlist"}).toPlaylist();

            // Four tracks: the asset plus the three entries of the list, with the list's own entry
            // replaced. Trace: first.mp3 becomes a URL track titled First Song, the -1 entry
            // becomes a STREAM titled Live Radio, and untitled.mp3 takes the list entry's title
            // "List" and description.
            assertEquals(4, expanded.size());
            assertEquals("Low Tone", expanded.get(0).title);
            assertEquals(AudioItem.Type.ASSET, expanded.get(0).type);
            // The relative name is resolved against the list's own address.
            assertEquals(server.url("/first.mp3"), expanded.get(1).uri);
            assertEquals("First Song", expanded.get(1).title);
            assertEquals(AudioItem.Type.URL, expanded.get(1).type);
            assertEquals("Live Radio", expanded.get(2).title);
            assertEquals(AudioItem.Type.STREAM, expanded.get(2).type);
            assertEquals("List", expanded.get(3).title);
            assertEquals("From the list", expanded.get(3).description);
        }
    }

    @Test
    public void cancellingStopsTheExpansion() throws Exception {
        byte[] m3u = "http://127.0.0.1:9/a.mp3\n".getBytes(StandardCharsets.UTF_8);
        try (LocalServer server = new LocalServer().serve("/slow.m3u", 200, "audio/x-mpegurl", m3u, 1000)) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
            // cancel comes from a second thread 200 ms after it starts, while expand runs on this
            // one.
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the thread's interrupted state is not
                    // lost.
                    Thread.currentThread().interrupt();
                }
                expander.cancel();
            }).start();
            expander.expand(new String[] {server.url("/slow.m3u")}, new String[] {"List"}, new String[] {""},
                    new String[] {"playlist"});
            // After a cancel, expand returns rather than throwing, and toPlaylist gives null.
            assertTrue(expander.isCancelled());
            assertNull(expander.toPlaylist());
        }
    }
}
