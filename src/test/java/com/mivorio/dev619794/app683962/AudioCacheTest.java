/*
 * Drives the audio cache service the way the app does, by explicit intents whose actions and
 * extras all share one package prefix, against a local HTTP server. Each test starts requests with
 * send(), which pumps the intent into the single service instance that Host keeps. It then waits
 * either on the service's status or on a broadcast. broadcast() clears every recorded broadcast
 * once it finds one, so a later call or a statuses() read sees only what came after. Covers
 * download, re-download, refusal of a non-audio reply, cancel, delete, saving and switching cache
 * files, network checks, and the screen's context menu.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Every action, broadcast and extra name below is built by appending to this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev619794.app683962.";
    /**
     * Any bytes will do, since the tests compare the cached file byte for byte and never play it.
     */
    private static final byte[] SONG = "not really audio, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;
    private LocalServer server;

    @Before
    public void startTheCacheAndAServer() throws Exception {
        // Fetched from Host before any intent is sent, so pump() delivers every later intent to
        // this same instance and the test can query it directly.
        cache = host.service(AudioCacheService.class);
        // Three paths: an immediate audio reply, the same reply held back 3000 ms so a download
        // can be caught while running, and an HTML page served under an audio-looking name.
        server = new LocalServer().serve("/song.ogg", 200, "audio/ogg", SONG, 0)
                .serve("/slow.ogg", 200, "audio/ogg", SONG, 3000)
                .serve("/page.ogg", "text/html; charset=utf-8", "<html></html>");
    }

    @After
    public void stopTheServer() {
        server.close();
    }

    private void send(String action, String extra, String value) {
        // The intent is explicit, so Host can find the service class from its component; AUTOPLAY
        // is set on every request so the tests can check that it comes back on the reply.
        app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value)
                .putExtra(PREFIX + "extra.AUTOPLAY", true));
        host.pump();
    }

    /** Waits for the cache's broadcast and returns it. */
    private Intent broadcast(String name) {
        String action = PREFIX + "AudioCache.broadcast." + name;
        // A one-element array, because the lambda below cannot assign a local variable.
        Intent[] found = new Intent[1];
        // Polls until a broadcast with the action has been recorded, keeping the latest match if
        // several are present.
        host.until(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (intent.getAction().equals(action)) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        // Clearing here means a second call for the same name waits for a new broadcast rather
        // than finding the old one again.
        shadowOf(app).clearBroadcastIntents();
        return found[0];
    }

    /**
     * Returns the STATUS values recorded for this uri in the order they were broadcast, or an
     * empty list if broadcast() has cleared them.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast.STATUS_CHANGE")
                    && uri.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void aDownloadFetchesTheFileIntoTheCache() throws Exception {
        String uri = server.url("/song.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        host.until(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADED);
        // Read before broadcast() below, since that call clears the recorded status changes.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        Intent downloaded = broadcast("DOWNLOADED");

        String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
        assertEquals(cache.getFilePath(uri), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        assertTrue(cache.isCached(uri));
        // The request must have asked for audio in its Accept header; the server records the
        // header of the latest request.
        assertEquals("audio/*", server.accept);
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndAWebPageIsRefused() {
        String uri = server.url("/song.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        broadcast("DOWNLOADED");
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(cache.getFilePath(uri), broadcast("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // A single hit shows the second DOWNLOAD was answered from the cache without a new fetch.
        assertEquals(1, server.hits("/song.ogg"));

        String page = server.url("/page.ogg");
        send("DOWNLOAD", "FROM_URI", page);
        // The page is refused from its text/html type even though its name ends in .ogg, and no
        // file is left at the path the cache would use.
        host.until(() -> cache.getStatus(page) == CacheItem.Status.ERROR);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(cache.isCached(page));
    }

    @Test
    public void cancellingStopsARunningDownload() {
        String uri = server.url("/slow.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        // The 3000 ms delay on /slow.ogg keeps the download in DOWNLOADING long enough to cancel;
        // the server then ignores the failed write to the closed connection.
        host.until(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(uri);
        host.until(() -> cache.getStatus(uri) == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deletingRemovesTheCachedFile() {
        String uri = server.url("/song.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        String path = broadcast("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        // Deleting needs no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        send("DELETE", "FROM_URI", uri);

        assertEquals(uri, broadcast("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        // After a delete the item goes back to READY rather than being forgotten.
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void theCacheIsSavedLoadedAndSwitched() throws Exception {
        String uri = server.url("/song.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        broadcast("DOWNLOADED");
        send("SAVE_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", broadcast("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // b.dat has never been saved, so loading it gives a cache without the song.
        send("LOAD_CACHE", "FILENAME", "b.dat");
        broadcast("LOADED");
        assertFalse(cache.contains(uri));
        cache.switchCache("a.dat");
        host.pump();
        broadcast("LOADED");
        assertTrue(cache.isCached(uri));

        // This progress is made while a.dat is the current cache; switching to c.dat must write it
        // into a.dat, which the check on the file's text confirms.
        cache.setProgress(uri, 42000);
        cache.switchCache("c.dat");
        host.pump();
        broadcast("LOADED");
        assertFalse(cache.contains(uri));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "a.dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("42000"));
    }

    /**
     * NetworkUtil takes no context, yet it answers from the application's connectivity service as
     * the shadow sets it.
     */
    @Test
    public void networkUtilAnswersFromTheDevicesConnectivity() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtil.isNetworkAvailable());
        assertTrue(NetworkUtil.isConnected());
        assertTrue(NetworkUtil.isDownloadAllowed());

        // A mobile network that is still connecting counts as available but neither connected nor
        // allowed to download.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(NetworkUtil.isNetworkAvailable());
        assertFalse(NetworkUtil.isConnected());
        assertFalse(NetworkUtil.isDownloadAllowed());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isNetworkAvailable());
    }

    @Test
    public void theScreensCacheItemsReachTheServiceByIntent() {
        String uri = server.url("/song.ogg");
        // One track whose file is the server's song, so the screen's menu actions hit the same
        // cache the test observes.
        TrackArrays.set(new String[] {uri}, new String[] {"Song"}, new String[] {""}, new String[] {"url"});
        Audio215177 screen = Robolectric.buildActivity(TrackArrays.Screen.class).setup().get();
        host.pump();
        RoboMenuItem item = new RoboMenuItem(0);

        // Group 11 downloads with autoplay, 12 downloads without it (answered here as already
        // cached, with AUTOPLAY false), and 19 deletes.
        item.setGroupId(11);
        screen.onContextItemSelected(item);
        assertTrue(broadcast("DOWNLOADED").getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        item.setGroupId(12);
        screen.onContextItemSelected(item);
        assertFalse(broadcast("ALREADY_IN_CACHE").getBooleanExtra(PREFIX + "extra.AUTOPLAY", true));
        item.setGroupId(19);
        screen.onContextItemSelected(item);
        broadcast("DELETED");
        assertFalse(cache.isCached(uri));
    }
}
