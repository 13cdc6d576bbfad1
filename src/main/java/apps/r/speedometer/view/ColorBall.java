/*
 * Draws a round swatch: a circle filled with the set color, a translucent white rim on its edge,
 * and, when checked, a white check mark across the middle. onSizeChanged derives a scale from the
 * shorter side divided by 1100, then builds the centre and the check-mark path that onDraw reuses.
 * Until the first layout the scale is 0, so the circle has no size.
 */
package apps.r.speedometer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ColorBall extends View {
    /**
     * Used for both the fill and the rim, so onDraw resets its style, width and color before each
     * circle.
     */
    private final Paint fillPaint;
    private final Paint strokePaint;
    private boolean checked = false;
    private int color;
    private float centerX;
    private float centerY;
    private float scale;
    private final Path path;

    public ColorBall(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xEFFFFFFF);

        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        // The radius is 520 of 1100 units; a 550 px shorter side gives scale 0.5 and a 260 px
        // radius.
        canvas.drawCircle(centerX, centerY, 520f * scale, fillPaint);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(20f * scale);
        fillPaint.setColor(0x40FFFFFF);
        canvas.drawCircle(centerX, centerY, 520f * scale, fillPaint);
        if (checked) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        if (height > width) {
            final float scale = width / 1100f;
            if (this.scale != scale) {
                this.scale = scale;
            }
        } else {
            final float scale = height / 1100f;
            if (this.scale != scale) {
                this.scale = scale;
            }
        }
        centerX = width / 2f;
        centerY = height / 2f;
        strokePaint.setStrokeWidth(38f * scale);
        // Clears the old check mark first, otherwise each resize would append another one to the
        // path.
        path.rewind();
        path.moveTo(centerX - 150f * scale, centerY + 10f * scale);
        path.lineTo(centerX - 60f * scale, centerY + 100f * scale);
        path.lineTo(centerX + 140f * scale, centerY - 100f * scale);
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    /**
     * There is no invalidate here, so the new color shows on the next redraw.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
