package com.mivorio.dev619794.app683962;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android does, under Robolectric: the launcher activity the manifest names,
 * with MivorioApplication, through create, start and resume, with AudioService bound to it.
 * Prints the screen's texts and writes a screenshot to target/screenshot.png. Not a test: the
 * test command leaves it out, and the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // A playlist that must be expanded first shows once its manager is done.
        host.until(() -> ((android.widget.ListView) activity.findViewById(R.id.recycler)).getAdapter() != null);

        System.out.println("Application: " + activity.getApplication().getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        ListAdapter rows = ((android.widget.ListView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            AudioItem item = (AudioItem) rows.getItem(i);
            System.out.println("Row " + (i + 1) + ": " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
