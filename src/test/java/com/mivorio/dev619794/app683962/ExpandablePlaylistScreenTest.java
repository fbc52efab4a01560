/*
 * Checks how the playlist screen expands a playlist entry from a local M3U file into its tracks,
 * and how it loads a saved playlist on later starts. The manager service is replaced through Host
 * with TrackArrays.Manager, and settledAndSaved() waits for every intent service and the main
 * thread before reading the saved status. While a refresh is in progress, the refresh menu item
 * shows an action view; it is removed once the work is done. Server hit counts tell a fetch from a
 * load from the saved file.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistScreenTest {

    /**
     * One entry, titled "Web Song", whose relative path the tests expect to be resolved against
     * the list's URL, giving server.url("/song.ogg").
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:60,Web Song\nsong.ogg\n";

    private final Host host = new Host();
    private LocalServer server;

    @Before
    public void aBuildWithAnM3uOnThisMachine() throws Exception {
        // The 300 ms delay keeps the expansion running long enough to see the refresh item's
        // progress view.
        server = new LocalServer().serve("/list.m3u", 200, "audio/x-mpegurl", M3U.getBytes(StandardCharsets.UTF_8), 300);
        TrackArrays.set(new String[] {"low_tone.ogg", server.url("/list.m3u")}, new String[] {"Low Tone", "Web"},
                new String[] {"", ""}, new String[] {"asset", "playlist"});
        // Intents for the playlist manager go to TrackArrays.Manager, which has the two tracks set
        // above.
        host.use(Audio215177_PlaylistManager.class, TrackArrays.Manager.class);
    }

    @After
    public void stopTheServer() {
        server.close();
    }

    private static String rowTitle(Audio215177 screen, int row) {
        ViewGroup rows = screen.findViewById(R.id.recycler);
        return ((TextView) rows.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    private static MenuItem refresh(Audio215177 screen) {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    /**
     * Waits until the playlist manager has handled every request and the screens have had what it
     * broadcast, and only then checks that the playlist stands saved: a status read any sooner may
     * be an earlier save's, or come before the screen has its playlist.
     */
    private void settledAndSaved() {
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio215177_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void withNoSavedPlaylistTheScreenExpandsShowingProgressAndRefreshExpandsAgain() {
        Audio215177 screen = Robolectric.buildActivity(TrackArrays.Screen.class).setup().get();
        // Waits only for the request to arrive; the reply is still delayed, so the progress view
        // must be showing.
        host.until(() -> server.hits("/list.m3u") == 1);
        assertNotNull(refresh(screen).getActionView());

        settledAndSaved();
        assertNull(refresh(screen).getActionView());
        // The asset track keeps row 0 and the playlist entry is replaced in row 1 by the song it
        // lists.
        assertEquals("Low Tone", rowTitle(screen, 0));
        assertEquals("Web Song", rowTitle(screen, 1));
        // The audio service gets the expanded playlist too, with the entry's relative path
        // resolved against the list's URL.
        assertEquals(server.url("/song.ogg"), host.service(AudioService.class).getPlaylist().get(1).uri);

        // Refresh expands again, which the second hit on the list shows.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.pump();
        assertNotNull(refresh(screen).getActionView());
        host.until(() -> server.hits("/list.m3u") == 2 && refresh(screen).getActionView() == null);
    }

    @Test
    public void aSavedPlaylistIsLoadedAndReloadedOnRestart() {
        ActivityController<TrackArrays.Screen> first = Robolectric.buildActivity(TrackArrays.Screen.class).setup();
        settledAndSaved();
        // Destroying the first screen may save again, so the test waits for that save to finish as
        // well.
        first.pause().stop().destroy();
        host.pump();
        settledAndSaved();

        ActivityController<TrackArrays.Screen> controller = Robolectric.buildActivity(TrackArrays.Screen.class).setup();
        host.until(() -> ((ViewGroup) controller.get().findViewById(R.id.recycler)).getChildCount() == 2);
        assertEquals("Web Song", rowTitle(controller.get(), 1));
        // Still one hit: the second screen read the saved playlist instead of fetching the list
        // again.
        assertEquals(1, server.hits("/list.m3u"));

        controller.pause().stop();
        host.pump();
        settledAndSaved();
        controller.restart();
        // Read straight from the shadow, before any pump, so the intent is inspected rather than
        // handed to the service.
        Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.LOAD", reload.getAction());

        // Forces the stored status to EXPANDED, so the next restart should expand again instead of
        // loading.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.stop();
        // Clears the earlier starts so the next started service is the one this restart sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        controller.restart();
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.mivorio.dev619794.app683962.Audio215177.PlaylistManager.action.EXPAND", expand.getAction());
        // The EXPAND request names the playlist's file by its bare name, not a full path.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio215177_playlist.json").getName(),
                expand.getStringExtra("com.mivorio.dev619794.app683962.PlaylistManager.extra.FILENAME"));
    }
}
