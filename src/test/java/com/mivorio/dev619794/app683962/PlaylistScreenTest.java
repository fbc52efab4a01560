/*
 * Checks the playlist screen against the audio service it is bound to: rows, control buttons, seek
 * bar, mode indicators and menus are driven through the views, and results are read back from the
 * service, the views and the stored preferences. Before each test the service and a started screen
 * are taken from Host, and every click or row tap is followed by host.pump before anything is
 * asserted. The shipped playlist holds three tracks, Low, Middle and High Tone, at rows 0 to 2,
 * and the screen starts on the first.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private final Host host = new Host();
    private AudioService service;
    private Audio215177 screen;

    @Before
    public void startTheScreen() {
        service = host.service(AudioService.class);
        screen = host.startScreen();
    }

    /**
     * The pump after the click lets each caller assert right away on service state or views that
     * the click changes.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Rows are taken as children of the recycler by position, so index 2 is the High Tone row.
     */
    private View row(int index) {
        return ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The screen's own preferences file is read, and null comes back for a key never written.
     */
    private String stored(String key) {
        return screen.getSharedPreferences(Audio215177.AUDIO_PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void startingPlaysTheFirstTrackAndATapPlaysItsRow() {
        assertEquals("Low Tone", service.getCurrentItem().title);
        row(2).performClick();
        host.pump();

        assertEquals("High Tone", service.getCurrentItem().title);
        assertEquals("High Tone", text(R.id.track_title));
        // Only the playing row gets a non-zero background colour; the row that was playing before
        // drops back to 0.
        assertNotEquals(0, ((ColorDrawable) row(2).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(0).getBackground()).getColor());
    }

    @Test
    public void aNewScreenLeavesTheTrackThatIsPlaying() {
        row(1).performClick();
        host.pump();
        // Starting a second screen must neither restart nor change the track, so Middle Tone is
        // still the current item and still Playing.
        host.startScreen();
        assertEquals("Middle Tone", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void theControlButtonsPauseResumeAndMoveBetweenTracks() {
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View currentTime = screen.findViewById(R.id.time_current);
        // The first sample is taken 10 ms after pausing and the second 500 ms later, and their
        // differing visibility shows the time label blinking while paused; pressing play leaves it
        // visible.
        host.pass(Duration.ofMillis(10));
        int blinked = currentTime.getVisibility();
        host.pass(Duration.ofMillis(500));
        assertNotEquals(blinked, currentTime.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, currentTime.getVisibility());

        click(R.id.next);
        assertEquals("Middle Tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low Tone", service.getCurrentItem().title);
    }

    @Test
    public void theSeekBarAndTimeLabelsFollowTheTrack() {
        // Every source now reports a duration of 3605000 ms, which is 1 h 0 min 5 s, and the total
        // shows hours as "1:00:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3605000, 0));
        row(1).performClick();
        host.pump();
        assertEquals("1:00:05", text(R.id.time_total));

        // 61500 ms into the track is 61 whole seconds, shown without an hours part as "1:01".
        host.pass(Duration.ofMillis(61500));
        assertEquals("1:01", text(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 125000 ms is sent
        // to the service and shown as 125 s, that is "2:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 125000, true);
        host.pump();
        assertEquals(125000, service.getCurrentPosition());
        assertEquals("2:05", text(R.id.time_current));
    }

    @Test
    public void theModeButtonsAndMenusChangeTheModesIconsAndStoredPreferences() {
        // The repeat indicator steps through modes, giving ONE_TRACK and then ALL_TRACKS, while
        // the menu item sets OFF at once; each change is stored as the enum's name and changes the
        // indicator's icon.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", stored(Audio215177.REPEAT_MODE));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("OFF", stored(Audio215177.REPEAT_MODE));

        // The shuffle indicator switches to SHUFFLE and shows a toast, and the menu item sets
        // SEQUENTIAL again; both are stored under PLAYLIST_MODE.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", stored(Audio215177.PLAYLIST_MODE));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", stored(Audio215177.PLAYLIST_MODE));
    }

    @Test
    public void theMenuStopsPlaybackAndAnswersGoToCurrentTrack() {
        // Stopping resets the elapsed time to "0:00", and afterwards the go-to-current-track item
        // finds no current track and says so in a toast.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
