/*
 * Launches MainActivity and draws its decor view several times into an ARGB bitmap the size of the
 * window. It then saves the last drawing as a PNG under target/start. There are no assertions: it
 * fails only if the activity, the drawing or the file write throws.
 */
package jp.gr.java_conf.siranet.sunshine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Pstart): launches MainActivity, the launcher, under
 * Robolectric and writes a screenshot of its window to target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The decor view has a size only after setup has laid it out. A zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Robolectric draws no frames by itself: each draw here is a frame, and MappingView shows
        // the plot it computed after the previous one.
        for (int i = 0; i < 5; i++) {
            // Each round moves the main looper's clock on by 200 ms, runs what has become due,
            // then draws. The real 300 ms sleep gives work not driven by the looper time to catch
            // up before the next frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            root.draw(new Canvas(bitmap));
            Thread.sleep(300);
        }
        // Clearing to transparent first keeps earlier frames from showing through any area the
        // final draw leaves untouched.
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/main.png");
        // mkdirs creates target/start if it is missing. The path is relative to the working
        // directory of the test run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of MainActivity: " + file.getAbsolutePath());
    }
}
