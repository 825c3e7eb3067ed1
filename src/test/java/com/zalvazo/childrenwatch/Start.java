/*
 * Runs the app from the splash screen so it can be inspected by hand. Each activity that the
 * previous one started is built with its intent and set up in turn, until none is started. The
 * main looper then runs for a few seconds so late work can draw, and the last activity's window is
 * rendered to a PNG file.
 */
package com.zalvazo.childrenwatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches SplashActivity under Robolectric against the stand-in server,
 * follows the activities it starts, prints each, and saves a picture of the last screen to
 * target/last-screen.png. Not a test: run it by name.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("stand-in server at " + AppTestRunner.SERVER.url());
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName());
        Intent next;
        // Reads the application's queue of started activities, so starts from any activity are
        // followed; the loop ends when the last one built starts nothing.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
            System.out.println("started " + screen.getName());
        }
        long end = System.currentTimeMillis() + 3000;
        // Three seconds of wall time, idling the main looper every 50 ms, so posted work and
        // server replies reach the screen before it is drawn.
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes this drawing produce real pixels; a decor view with width or
        // height 0 makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen saved to target/last-screen.png");
    }
}
