/*
 * Draws a small preview of the speedometer screen: a rectangle in the main color with three faint
 * bars, a gauge disc filled with a main-to-start gradient, a fan of white ticks, an end-color ring
 * and, when the show_max_speed preference is on, a smaller glow disc. That preference is read once
 * in the constructor and fixes the tick sweep. onSizeChanged computes scale, centre, ring and glow
 * geometry and tells the listener when the scale changes. It then sets prepared so updateShaders
 * can build the gradients, so colors set before the first layout are kept and used then.
 */
package apps.r.speedometer.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceManager;

public class ColorPreview extends View {
    private final Paint fillPaint;
    private final Paint ringPaint;
    private final Paint tickPaint;
    private final Paint shaderPaint;
    private final int tickCount;
    /**
     * Degrees between ticks: 247.5 / 14 ≈ 17.7 when the max-speed glow is shown, else 315 / 14 =
     * 22.5.
     */
    private final float tickAngle;
    private boolean showMaxSpeed;
    private float scale;
    /**
     * Unit size of the gauge, whose radius is 490 of these units; scale 1 gives about 0.427 and a
     * radius of about 209 px.
     */
    private float ringRadius;
    private float centerX;
    private float centerY;
    private float tickStartX;
    private float tickEndX;
    private int mainColor;
    private int startColor;
    private int endColor;
    private Shader shader;
    private float glowRadius;
    private float glowX;
    private float glowY;
    private Shader glowShader;
    private ScaleListener listener;
    /**
     * Stays false until the first onSizeChanged, so updateShaders skips building gradients from
     * zero geometry.
     */
    private boolean prepared = false;

    public ColorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shaderPaint.setStyle(Paint.Style.FILL);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(0xFFFFFFFF);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        showMaxSpeed = preferences.getBoolean("show_max_speed", true);
        final float dashAngle = showMaxSpeed ? 247.5f : 315f;
        tickCount = 14;
        tickAngle = dashAngle / tickCount;
    }

    private void updateShaders() {
        if (prepared) {
            final Shader.TileMode mode = Shader.TileMode.CLAMP;
            // Centred on the gauge, 150 units above the view centre; the main color holds to 60%
            // of the radius, then blends to the start color at the edge.
            shader = new RadialGradient(centerX, centerY - 150f * scale,
                    ringRadius * 490f, new int[]{mainColor, startColor},
                    new float[]{0.6f, 1f}, mode);
            glowShader = new RadialGradient(glowX, glowY, glowRadius,
                    new int[]{mainColor, startColor}, new float[]{0.45f, 1f}, mode);
        }
    }

    public void setColors(int main, int start, int end) {
        mainColor = main;
        startColor = start;
        endColor = end;
        updateShaders();
        invalidate();
    }

    public void setListener(ScaleListener listener) {
        if (this.listener == listener) {
            return;
        }
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0x15797979);
        fillPaint.setColor(mainColor);
        canvas.drawRect(centerX - 252f * scale, centerY - 448f * scale,
                centerX + 252f * scale, centerY + 448f * scale, fillPaint);
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setColor(0x60FFFFFF);
        canvas.drawRect(centerX - 70f * scale, centerY + 230f * scale,
                centerX + 70f * scale, centerY + 260f * scale, tickPaint);
        canvas.drawRect(centerX - 140f * scale, centerY + 330f * scale,
                centerX - 40f * scale, centerY + 350f * scale, tickPaint);
        canvas.drawRect(centerX + 40f * scale, centerY + 330f * scale,
                centerX + 140f * scale, centerY + 350f * scale, tickPaint);

        shaderPaint.setShader(shader);
        canvas.drawCircle(centerX, centerY - 150f * scale, ringRadius * 490f, shaderPaint);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setColor(0xFFFFFFFF);
        canvas.save();
        canvas.rotate(-67.5f, centerX, centerY - 150f * scale);
        // Draws tickCount + 1 = 15 ticks, the first turned 67.5° counter-clockwise from the left,
        // each next one a tickAngle step clockwise; restore then undoes the accumulated rotations.
        for (int i = 0; i < tickCount + 1; i++) {
            canvas.drawLine(tickStartX, centerY - 150f * scale,
                    tickEndX, centerY - 150f * scale, tickPaint);
            canvas.rotate(tickAngle, centerX, centerY - 150f * scale);
        }
        canvas.restore();

        // The end color is used only for outlines, both the gauge ring and the glow ring.
        ringPaint.setColor(endColor);
        canvas.drawCircle(centerX, centerY - 150f * scale, ringRadius * 490f, ringPaint);
        if (showMaxSpeed) {
            shaderPaint.setShader(glowShader);
            canvas.drawCircle(glowX, glowY, glowRadius, shaderPaint);
            canvas.drawCircle(glowX, glowY, glowRadius, ringPaint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Scale, ring radius and the listener call change only when the scale differs; centre,
        // strokes and glow are recomputed on every resize.
        if (height > width) {
            final float scale = width / 1100f;
            if (this.scale != scale) {
                this.scale = scale;
                if (listener != null) {
                    listener.onScaleChanged(this.scale);
                }
                ringRadius = 470f * this.scale / 1100f;
            }
        } else {
            final float scale = height / 1100f;
            if (this.scale != scale) {
                this.scale = scale;
                if (listener != null) {
                    listener.onScaleChanged(this.scale);
                }
                ringRadius = 470f * this.scale / 1100f;
            }
        }
        centerX = width / 2f;
        centerY = height / 2f;
        tickStartX = centerX - 490f * ringRadius;
        tickEndX = tickStartX + 53f * ringRadius;
        tickPaint.setStrokeWidth(9f * ringRadius);
        ringPaint.setStrokeWidth(1.4f * ringRadius);
        final int ringPaddingBottom = Math.round(230f * ringRadius);
        // Half the smaller of two gaps, which reduce to 215r + p and 418s − 390r + p (r
        // ringRadius, p ringPaddingBottom, s scale); at scale 1, p = 98 and the radius is
        // min(189.9, 349.4) / 2 ≈ 94.9.
        glowRadius = Math.min(
                centerX + 470f * scale / 2f - 35f * ringRadius - (centerX + 470f * scale / 2f - 250f * ringRadius - ringPaddingBottom),
                centerY + 836f * scale / 2f - 35f * ringRadius - (centerY + 355f * ringRadius - ringPaddingBottom)) / 2f;
        // Reduces to centerX + (250r − p + 235s) / 2, about centerX + 122 at scale 1; glowY below
        // works out about 1 px above the centre there.
        glowX = (285f * ringRadius + centerX - ringPaddingBottom + glowRadius + (centerX + 470f * scale / 2f - 35f * ringRadius - glowRadius)) / 2f;
        glowY = centerY + 355f * ringRadius - ringPaddingBottom + glowRadius - 150f * scale;

        // Set before updateShaders, which does nothing while prepared is false.
        prepared = true;
        updateShaders();
    }

    /**
     * Called only when onSizeChanged finds a new scale, and passed that scale.
     */
    public interface ScaleListener {
        void onScaleChanged(float scale);
    }
}
