/*
 * Draws a speedometer needle as a filled, tapered quadrilateral that points straight up from the
 * view center. The path and its radial gradient are rebuilt in onSizeChanged from a scale equal to
 * the shorter side divided by 1100. onDraw only paints the cached path.
 */
package apps.speedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Custom arrow view
 */
public class SpeedometerArrowView extends View {

    /**
     * The gradient runs from 0, which is fully transparent, to the same color int the paint uses.
     */
    private final int[] gradientColors = {0, -769226};

    private final Paint paint;
    private final Path path;

    private float scale;

    public SpeedometerArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(-769226);
        paint.setStrokeCap(Paint.Cap.ROUND);

        path = new Path();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (h > w) {
            float newScale = w / 1100.0f;
            if (scale != newScale) {
                scale = newScale;
            }
        } else {
            float newScale = h / 1100.0f;
            if (scale != newScale) {
                scale = newScale;
            }
        }

        float centerX = w / 2.0f;
        float centerY = h / 2.0f;

        float step = 8.0f * scale;
        float step2 = 4.0f * scale;

        // The gradient is centered on the needle's base with radius 100 * scale and stops at 0.2
        // and 1.0. CLAMP keeps the end color beyond the radius, so the outer part of the needle is
        // solid.
        RadialGradient gradient = new RadialGradient(centerX, centerY - (250.0f * scale), 100.0f * scale, gradientColors, new float[]{0.2f, 1.0f}, Shader.TileMode.CLAMP);
        paint.setShader(gradient);

        // rewind clears the previous shape, so repeated resizes do not stack needles.
        path.rewind();

        // The base is 16 * scale wide at 250 * scale above center, and the tip is 8 * scale wide
        // at 488 * scale. At scale 1 the needle is 238 px long.
        path.moveTo(centerX - step, centerY - (250.0f * scale));
        path.lineTo(centerX + step, centerY - (250.0f * scale));
        path.lineTo(centerX + step2, centerY - (488.0f * scale));
        path.lineTo(centerX - step2, centerY - (488.0f * scale));
        path.close();
    }
}
