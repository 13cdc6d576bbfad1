/*
 * Starts the app the way a launcher would: StartActivity is built from a MAIN/LAUNCHER intent, and
 * the intent it starts is used to build SpeedometerActivity. Both activities run with native
 * graphics on a 411 by 891 dp xxhdpi screen. Each decor view is drawn into a bitmap and saved as a
 * PNG.
 */
package apps.speedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start in the host: the launcher's intent opens StartActivity, which leads to SpeedometerActivity;
 * each screen is written to target/ as a PNG. Not part of the test run: mvn test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartScreens {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("apps.r.speedometer", StartActivity.class.getName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().visible().get();
        shot(start, "target/start.png");

        // The intent that StartActivity started during setup; building SpeedometerActivity from it
        // reproduces the real hand-over.
        Intent next = shadowOf(start).getNextStartedActivity();
        SpeedometerActivity main = Robolectric.buildActivity(SpeedometerActivity.class, next).setup().visible().get();
        // Advances the main looper's clock by one second and runs the work due by then, so posted
        // updates show up in the shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(main, "target/speedometer.png");
    }

    private static void shot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // visible() has laid out the decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
