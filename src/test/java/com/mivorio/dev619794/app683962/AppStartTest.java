/*
 * Launches the app's screen with the package's launch intent, delivers any intents started during
 * setup, and reads the first text view of each row in the list. It expects the three shipped
 * tracks in order ("Low Tone", "Middle Tone", "High Tone") and the screen title "Tones".
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Host host = new Host();

    @Test
    public void launcherScreenListsTheShippedTracksByTitle() {
        // The intent comes from the package manager, as a launcher would get it, so the screen is
        // started with the same action and categories a real launch uses.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Audio215177 activity = Robolectric.buildActivity(Audio215177.class, launch).setup().get();
        // Setup can start services; pumping hands those intents to them and runs the main thread's
        // queued work before the rows are read.
        host.pump();

        ViewGroup rows = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            titles.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), titles);
        assertEquals("Tones", activity.getTitle().toString());
    }
}
