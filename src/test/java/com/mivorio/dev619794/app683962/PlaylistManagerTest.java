/*
 * Drives the two playlist manager services by explicit intents under Robolectric and judges each
 * request by the broadcasts it sends and the status it leaves behind. request builds the action
 * intent, expand adds the track array resources, and answers clears earlier broadcasts, starts the
 * service and hands host.until a condition that holds only when both the broadcast list and the
 * status read back match. The tests share the application's files directory and the managers'
 * static current playlist, so they set that playlist before an expand and set it to null before a
 * load whose result must come from the saved file.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The trailing dot lets a manager name follow directly, so "Audio215177" with LOAD gives
     * "com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.LOAD".
     */
    private static final String PREFIX = "com.mivorio.dev619794.app683962.";
    /**
     * Extra keys carry no manager name, so both managers are sent the same keys, such as the one
     * for FILENAME.
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the id is set and fromResources is not called, so the tracks the EXPAND request fills
     * in come from the arrays put on the intent by expand.
     */
    private Playlist unexpanded() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio215177/playlist_683962_619794_215177";
        return builder.build();
    }

    /**
     * Naming the manager class makes the intent explicit, so startService reaches that service;
     * every request built here reads or writes "list.json".
     */
    private Intent request(Class<?> manager, String name, String action) {
        return new Intent(PREFIX + name + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", "list.json");
    }

    /**
     * The four array resources are the same ones PlaylistTest builds its three tracks from, and
     * SAVE_AFTER_EXPANDING is why an expand answers with PLAYLIST_EXPANDED followed by
     * PLAYLIST_SAVED.
     */
    private Intent expand(Class<?> manager, String name) {
        return request(manager, name, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio215177_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio215177_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio215177_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio215177_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Hands the manager the request and waits for its status and for each of the broadcasts named. */
    private void answers(String name, Intent intent, PlaylistStatus until, String... broadcasts) {
        // Actions are compared with this prefix stripped, so
        // "...Audio215177.PlaylistManager.broadcast.PLAYLIST_SAVED" counts as "PLAYLIST_SAVED".
        String prefix = PREFIX + name + ".PlaylistManager.broadcast.";
        // Without clearing, broadcasts from an earlier request in the same test would stay in the
        // list, and a second LOAD could never match its single expected broadcast.
        shadowOf(app).clearBroadcastIntents();
        app.startService(intent);
        host.until(() -> {
            // The list is rebuilt from every broadcast so far each time the condition is checked.
            List<String> sent = new ArrayList<>();
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                sent.add(broadcast.getAction().replace(prefix, ""));
            }
            // Each manager reports its own status through its own static readStatus, and only the
            // named one is checked.
            PlaylistStatus status = name.equals("Audio215177") ? Audio215177_PlaylistManager.readStatus(app)
                    : Audio215301_PlaylistManager.readStatus(app);
            // List.equals demands the same broadcasts in the same order and number, so an extra or
            // missing broadcast, or the status not yet reached, keeps the condition false.
            return sent.equals(List.of(broadcasts)) && status == until;
        });
    }

    /**
     * Only the timestamp field of the saved JSON is replaced, so a test can age the file without
     * waiting and without touching its tracks.
     */
    private void saveTime(long timestamp) throws Exception {
        File file = new File(app.getFilesDir(), "list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theManagerLoadsExpandsAndSaves() {
        Class<?> manager = Audio215177_PlaylistManager.class;
        // Nothing has been saved yet, so the first load reports NOT_FOUND.
        answers("Audio215177", request(manager, "Audio215177", "LOAD"), PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");

        Audio215177_PlaylistManager.setCurrentPlaylist(unexpanded());
        answers("Audio215177", expand(manager, "Audio215177"), PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(3, Audio215177_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(new File(app.getFilesDir(), "list.json").exists());

        // With the in-memory playlist cleared, the "Middle Tone" checked below can only have come
        // from the list.json the expand wrote.
        Audio215177_PlaylistManager.setCurrentPlaylist(null);
        answers("Audio215177", request(manager, "Audio215177", "LOAD"), PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        assertEquals("Middle Tone", Audio215177_PlaylistManager.getCurrentPlaylist().get(1).title);

        // A SAVE on its own answers with a single PLAYLIST_SAVED.
        answers("Audio215177", request(manager, "Audio215177", "SAVE"), PlaylistStatus.SAVED, "PLAYLIST_SAVED");
    }

    @Test
    public void aCancelledManagerReportsItsWorkCancelled() {
        Class<?> manager = Audio215177_PlaylistManager.class;
        // The CANCEL request goes in before the LOAD, and the load then ends as CANCELLED_LOADING
        // with one ERROR broadcast.
        app.startService(request(manager, "Audio215177", "CANCEL"));
        answers("Audio215177", request(manager, "Audio215177", "LOAD"), PlaylistStatus.CANCELLED_LOADING, "ERROR");
    }

    @Test
    public void theAgeOfTheSavedPlaylistDecidesWhetherItLoads() throws Exception {
        Class<?> manager = Audio215177_PlaylistManager.class;
        Audio215177_PlaylistManager.setCurrentPlaylist(unexpanded());
        answers("Audio215177", expand(manager, "Audio215177"), PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // With a 60000 ms limit: a file 30000 ms old is FRESH, one 90000 ms old is STALE, and one
        // stamped 90000 ms in the future is also STALE, so a future time does not pass as fresh.
        Intent load = request(manager, "Audio215177", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);

        saveTime(System.currentTimeMillis() - 30000);
        answers("Audio215177", load, PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        saveTime(System.currentTimeMillis() - 90000);
        answers("Audio215177", load, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        saveTime(System.currentTimeMillis() + 90000);
        answers("Audio215177", load, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
    }

    @Test
    public void theOtherManagerWorksTheSameUnderItsOwnNames() {
        Class<?> manager = Audio215301_PlaylistManager.class;
        answers("Audio215301", request(manager, "Audio215301", "LOAD"), PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");

        Audio215301_PlaylistManager.setCurrentPlaylist(unexpanded());
        answers("Audio215301", expand(manager, "Audio215301"), PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");

        Audio215301_PlaylistManager.setCurrentPlaylist(null);
        answers("Audio215301", request(manager, "Audio215301", "LOAD"), PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        assertEquals(3, Audio215301_PlaylistManager.getCurrentPlaylist().size());
        // The Audio215177 manager still reads UNKNOWN, so the Audio215301 manager's requests and
        // file did not set its status.
        assertEquals(PlaylistStatus.UNKNOWN, Audio215177_PlaylistManager.readStatus(app));
    }
}
