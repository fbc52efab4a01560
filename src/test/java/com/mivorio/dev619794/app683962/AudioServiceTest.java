/*
 * Plays the shipped three-track playlist through the audio service under Robolectric, where Host
 * makes every source a 3000 ms track. Each test sends the service's own action strings as intents,
 * optionally with a track index, lets simulated time pass with host.pass(), and checks the state,
 * the current title and the last broadcast of a given name. The cases cover play, pause and
 * resume, stepping at the list's ends, seeking, what follows a track's end under each repeat mode,
 * shuffle order, and a playback error.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every extra the service puts on its broadcasts or reads from its intents.
     */
    private static final String EXTRA = "com.mivorio.dev619794.app683962.extra.";

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void handThePlaylistToTheService() {
        // The same instance that Host binds for AudioService, so intents pumped by send() reach
        // the service held here.
        service = host.service(AudioService.class);
        playlist = shippedPlaylist();
        service.setPlaylist(playlist);
    }

    /**
     * Builds a fresh playlist from the resource arrays on each call, which the shuffle test uses
     * as a reference in the list's own order.
     */
    private Playlist shippedPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio215177/playlist_683962_619794_215177";
        return builder.fromResources(app, R.array.Audio215177_track_files, R.array.Audio215177_track_titles,
                R.array.Audio215177_track_descriptions, R.array.Audio215177_track_types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -1 means the intent carries no track index, as pause, stop, next and previous need none.
        if (trackIndex != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        host.pump();
    }

    private String playing() {
        return service.hasCurrentTrack() ? service.getCurrentItem().title : null;
    }

    /**
     * Broadcasts are never cleared here, so this returns the most recent one of the name from any
     * earlier step, or null if none was sent.
     */
    private Intent lastBroadcast(String name) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.mivorio.dev619794.app683962.broadcast." + name)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void playPauseResumeAndStopBroadcastTheirStates() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Middle Tone", playing());
        Intent state = lastBroadcast("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
        assertEquals("Middle Tone", ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);
        assertEquals("Middle Tone", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));

        // One second of simulated playback, so the pause happens at a position past the start.
        host.pass(Duration.ofMillis(1000));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastBroadcast("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
        int pausedAt = service.getCurrentPosition();
        host.pass(Duration.ofMillis(1000));
        assertEquals(pausedAt, service.getCurrentPosition());

        // Playing the same index again resumes at the paused position instead of restarting the
        // track.
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(pausedAt, service.getCurrentPosition());
        // 3000, the length Host gives every decoded source.
        assertEquals(Host.TRACK_MILLIS, service.getDuration());

        send(service.getStopAction(), -1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(service.hasCurrentTrack());
        // With no track loaded, the position is reported as -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void previousAndNextStopAtTheListsEndsUnlessAllTracksRepeat() {
        send(service.getPlayAction(), 0);
        // From Low Tone (index 0), next gives Middle Tone; two previous steps then stop at index 0
        // instead of wrapping.
        send(service.getNextAction(), -1);
        assertEquals("Middle Tone", playing());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("Low Tone", playing());
        assertEquals(0, playlist.getCurrentIndex());

        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("High Tone", playing());

        // With ALL_TRACKS, next from the last track wraps to the first and previous from the first
        // wraps to the last.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals("Low Tone", playing());
        send(service.getPreviousAction(), -1);
        assertEquals("High Tone", playing());
    }

    @Test
    public void seekingMovesThePlayerAndBroadcastsThePosition() {
        send(service.getPlayAction(), 0);
        service.seekTo(1500);
        host.pump();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals(1500, lastBroadcast("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesWhatPlaysNext() {
        send(service.getPlayAction(), 0);
        // 100 ms past the track's 3000 ms, so the track has completed; with the default mode the
        // next track starts.
        host.pass(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertEquals("Middle Tone", playing());

        send(service.getPlayAction(), 2);
        // The last track's end stops playback under the default mode.
        host.pass(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertEquals(AudioService.State.Stopped, service.getState());

        // ONE_TRACK replays the same track at its end.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        host.pass(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertEquals("Middle Tone", playing());
        assertEquals(AudioService.State.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        host.pass(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertEquals("Low Tone", playing());
    }

    @Test
    public void shuffleModePlaysTheShuffledOrder() {
        playlist.setCurrentIndex(0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With three tracks and Low Tone kept first, the shuffled order can only be Low, Middle,
        // High or Low, High, Middle; looping until it differs forces the second.
        Playlist sequential = shippedPlaylist();
        // Drawn until it differs from the list's own order; the current track stays first.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(sequential));

        List<String> played = new ArrayList<>();
        send(service.getPlayAction(), 0);
        // Lets each track run out until the service has none left, which happens after the last of
        // the shuffled order.
        while (service.hasCurrentTrack()) {
            played.add(playing());
            host.pass(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        }
        assertEquals(List.of("Low Tone", "High Tone", "Middle Tone"), played);
    }

    @Test
    public void aTrackThatFailsToPlayIsReportedAndStops() {
        // Replaces Host's media info for this test: a 3000 ms track that reports an error 500 ms
        // in.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        send(service.getPlayAction(), 1);
        // 600 ms, so the scheduled error at 500 ms has fired.
        host.pass(Duration.ofMillis(600));

        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Middle Tone"));
        // The final state change carries no current item once the failed track is dropped.
        assertNull(lastBroadcast("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM"));
    }
}
