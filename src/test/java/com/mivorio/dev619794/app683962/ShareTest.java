/*
 * Checks the text the screen shares: the options menu and a row's context menu each start an
 * ACTION_SEND intent of type text/plain, and shared reads its EXTRA_TEXT. The text comes from
 * formatTrackLabel, reached by reflection, and the last test traces how a track's title, its last
 * three string fields and, for URL tracks, its address make up that text.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Host host = new Host();

    private static String shared(Audio215177 screen) {
        // Only the next started activity is checked, so the share must be the first activity the
        // screen starts in the test.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theOptionsMenuSharesWhatIsPlaying() {
        Audio215177 screen = host.startScreen();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Low Tone", shared(screen));
    }

    @Test
    public void theContextMenuSharesItsRow() {
        Audio215177 screen = host.startScreen();
        host.pickFromContextMenu(screen, 2, "Share");
        assertEquals("Listening to High Tone", shared(screen));
    }

    @Test
    public void withNothingToShareTheAppNameIsShared() {
        // Empty arrays leave no track to name, so the app's name takes the title's place.
        TrackArrays.set(new String[0], new String[0], new String[0], new String[0]);
        Audio215177 screen = Robolectric.buildActivity(TrackArrays.Screen.class).setup().get();
        host.pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Mivorio Audio", shared(screen));
    }

    @Test
    public void theTrackLabelNamesWhatTheTrackHas() throws Exception {
        Audio215177 screen = host.startScreen();
        Method label = Audio215177.class.getDeclaredMethod("formatTrackLabel", AudioItem.class);
        label.setAccessible(true);
        AudioItem.Type asset = AudioItem.Type.ASSET;
        AudioItem.Type url = AudioItem.Type.URL;
        String web = "http://example.com/song.ogg";

        // The last three fields go in brackets in order, with empty ones left out: "Album",
        // "Band", "1999" give "(Album, Band, 1999)", and "1999" alone gives "(1999)".
        assertEquals("Listening to Song", label.invoke(screen, new AudioItem("a.ogg", asset, "Song", "", "", "", "")));
        assertEquals("Listening to Song (Album, Band, 1999)",
                label.invoke(screen, new AudioItem("a.ogg", asset, "Song", "", "Album", "Band", "1999")));
        assertEquals("Listening to Song (Band, 1999)", label.invoke(screen, new AudioItem("a.ogg", asset, "Song", "", "", "Band", "1999")));
        assertEquals("Listening to Song (1999)", label.invoke(screen, new AudioItem("a.ogg", asset, "Song", "", "", "", "1999")));
        // A URL track has its address after the label; with no title the address alone follows
        // "Listening to".
        assertEquals("Listening to Song (Album) " + web, label.invoke(screen, new AudioItem(web, url, "Song", "", "Album", "", "")));
        assertEquals("Listening to " + web, label.invoke(screen, new AudioItem(web, url, "", "", "", "", "")));
        // A null item gives an empty string.
        assertEquals("", label.invoke(screen, (AudioItem) null));
    }
}
