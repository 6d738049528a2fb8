package org.drarivan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import app.template.UrlFetcher;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Assume;
import org.junit.Test;
import org.drarivan.standin.StandInServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program for a person (tools/start.sh): launches the launcher activity under Robolectric and
 * writes a PNG of its window, optionally after clicking a view id. Runs only with -Dstart=FILE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLauncher {

    @Test
    public void launchAndCapture() throws Exception {
        String out = System.getProperty("start");
        // Assume ends the test as skipped when the property is absent or empty, so ordinary test
        // runs pass over it.
        Assume.assumeTrue("pass -Dstart=FILE.png to run", out != null && !out.isEmpty());

        // outside hosts go to the stand-in server (stubs/)
        StandInServer standIn = new StandInServer().start(0, 0);
        // The mapping is set before the activity is built so that fetches made during its creation
        // already use it.
        UrlFetcher.setHostMapping(standIn.hostMapping());

        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> main = Class.forName("org.drarivan.app.MainActivity").asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main).setup().get();
        String click = System.getProperty("start.click");
        if (click != null && !click.isEmpty()) {
            // getIdentifier looks the name up among the app's id resources and returns 0 when it
            // is unknown, in which case findViewById finds no view.
            int id = activity.getResources().getIdentifier(click, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
        }
        // Runs the work posted to the main looper, such as layout passes and click handlers, so
        // the capture shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // At xhdpi (2 pixels per dp) the 360x640dp screen is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(out).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Reports the absolute path and the pixel size of the capture.
        System.out.println("START " + file + " " + root.getWidth() + "x" + root.getHeight());
        standIn.stop();
    }
}
