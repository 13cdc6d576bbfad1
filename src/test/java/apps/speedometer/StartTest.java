/*
 * Launching StartActivity with no extras must start SpeedometerActivity and finish itself. The
 * started screen must show the minus sign in the second speed, the dial's speed text and the
 * distance, accuracy and street views.
 */
package apps.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheSpeedometerShowingDashes() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SpeedometerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        SpeedometerActivity main = Robolectric.buildActivity(SpeedometerActivity.class, next).setup().get();
        assertEquals("\u2212", ((TextView) main.findViewById(R.id.second_speed)).getText().toString());
        assertEquals("\u2212", MainScreenTest.read(main.findViewById(R.id.speedometer), "speedText"));
        for (int info : new int[]{R.id.distance, R.id.accuracy, R.id.street}) {
            // Only the start of each info view's private text field is checked.
            assertTrue(((String) MainScreenTest.read(main.findViewById(info), "text")).startsWith("\u2212"));
        }
    }
}
