/*
 * Robolectric tests of how SpeedometerView sizes its scale and draws its speed limit. The dial
 * helper builds an 1100 by 1100 px dial from a maximum speed and a touch flag. Recorder is a
 * Canvas that paints nothing: it only records the radius of each circle and the count and last
 * start angle of the arcs. The first test reads private scale fields through MainScreenTest.read.
 * The second draws the dial into a fresh Recorder after each change of speed text or limit, so
 * each assertion sees one frame only.
 */
package apps.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerViewTest {

    /** Keeps the radii of the circles and the count of the arcs drawn. */
    private static class Recorder extends Canvas {
        final List<Float> circles = new ArrayList<>();
        int arcs;
        /**
         * Holds only the start angle of the most recent arc, so it is meaningful when one arc is
         * drawn per frame.
         */
        float arcStart;

        Recorder() {
            // A real bitmap backs the canvas, though the overridden calls never write to it.
            super(Bitmap.createBitmap(1100, 1100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles.add(radius);
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            arcs++;
            arcStart = startAngle;
        }
    }

    private static SpeedometerView dial(boolean touch, int maxSpeed) {
        SpeedometerView dial = new SpeedometerView(RuntimeEnvironment.getApplication(), null);
        dial.setTouchEnabled(touch);
        dial.setMaxSpeed(maxSpeed);
        dial.setTitle("km/h");
        // EXACTLY specs force the 1100 px size, so the dial's radii come out the same on every
        // run.
        dial.measure(View.MeasureSpec.makeMeasureSpec(1100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1100, View.MeasureSpec.EXACTLY));
        dial.layout(0, 0, 1100, 1100);
        return dial;
    }

    @Test
    public void theMaximumChoosesTheMajorStepAndTheMinorTicksFitSixDegrees() throws Exception {
        // Each row is {maximum speed, touch flag (1 = on), expected major step, expected minor
        // ticks}; for example {390, 0, 30, 3} expects a step of 30, 390 / 30 = 13 major ticks and
        // 3 minor ticks.
        int[][] cases = {{30, 0, 5, 5}, {100, 0, 10, 5}, {100, 1, 10, 2}, {220, 1, 20, 2}, {240, 0, 20, 4}, {390, 0, 30, 3}};
        for (int[] c : cases) {
            SpeedometerView dial = dial(c[1] == 1, c[0]);
            assertEquals(c[2], MainScreenTest.read(dial, "majorDiff"));
            // Integer division, so this also checks that the tick count is the maximum divided by
            // the step.
            assertEquals(c[0] / c[2], MainScreenTest.read(dial, "mTicks"));
            assertEquals(c[3], MainScreenTest.read(dial, "minorTicks"));
        }
    }

    @Test
    public void theSpeedLimitMarksTheDialFromItsAngleAndHighlightsFromTheLimitOn() {
        SpeedometerView dial = dial(true, 220);
        dial.setSpeedLimit(true, 100);
        dial.setSpeedText("99");
        Recorder below = new Recorder();
        dial.draw(below);
        // At 99 against a limit of 100 no 270 px circle is drawn, yet the limit's single arc
        // already is.
        assertFalse(below.circles.contains(270f));
        assertEquals(1, below.arcs);

        dial.setSpeedText("100");
        Recorder at = new Recorder();
        dial.draw(at);
        // Once the speed text reaches the limit, the 270 px circle appears.
        assertTrue(at.circles.contains(270f));

        dial.setSpeedLimit(true, 220);
        Recorder beyond = new Recorder();
        dial.draw(beyond);
        // A limit equal to the maximum draws no arc at all.
        assertEquals(0, beyond.arcs);

        // 250 with a step of 20: the labels end at 240, and so does the scale the arc is placed on
        SpeedometerView uneven = dial(false, 250);
        uneven.setSpeedLimit(true, 120);
        Recorder half = new Recorder();
        uneven.draw(half);
        // The expected start works out to 45 + 67.5 + 157.5 = 270 degrees; the last term is 315 /
        // 2 because 120 is half of 240, the end of the labels, not half of 250.
        assertEquals(45 + 67.5f + 315f / 2, half.arcStart, 0.01f);
        uneven.setSpeedLimit(true, 245);
        Recorder past = new Recorder();
        uneven.draw(past);
        // 245 is below the maximum of 250 but past the last label at 240, so no arc is drawn.
        assertEquals(0, past.arcs);
    }
}
