/*
 * Draws a circular speedometer: a gradient disc, an optional speed-limit highlight and arc,
 * rotated major and minor ticks with labels, the current speed with a title and, when touch is
 * enabled, a small circle showing max or average speed. All geometry is laid out on a 1100-unit
 * reference and multiplied by scale. onSizeChanged sets scale and every size and shader, so
 * drawing relies on it having run. setMaxSpeed fixes tick spacing and dial length and reads
 * touchEnabled, so setTouchEnabled must come first. Touches inside the small circle go to a
 * GestureDetector.
 */
package apps.speedometer;

import app.util.ScreenUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

public class SpeedometerView extends View {
    /**
     * Reports long presses on the small circle, routed by whether it shows max or average, and
     * each change of layout scale.
     */
    interface SpeedometerListener {
        void onMaxLongPress();
        void onAverageLongPress();
        void onScaleChanged(float newScale);
    }

    private final Typeface condensedBoldTypeface;
    private final Typeface condensedTypeface;

    private String title;
    /**
     * The text fields show a minus sign until the host sets them.
     */
    private String maxText = "\u2212";
    /**
     * Degrees between adjacent major ticks, equal to angle divided by mTicks.
     */
    private float sweepAngle;
    private float avgCenterX;
    private float avgCenterY;
    private float avgCircleRadius;

    private final int colorStart;
    private final int colorEnd;

    private final Paint dataPaint;
    private final Paint tickLabelPaint;
    private final Paint backgroundPaint;
    private final Paint arcPaint;
    private final Paint majorTickPaint;
    private final Paint minorTickPaint;
    private final Paint avgBackgroundPaint;
    private final Paint outlineAndLinePaint;

    private RectF arcRect;
    private float tickStartX, majorTickStopX, minorTickStopX;

    private float yMiddle, xMiddle;
    private Shader backgroundShader;
    private Shader avgShader;

    private float titleTextSize;
    private float titleY;

    private float speedSizeBig;
    private float speedSizeSmall;
    private float speedY;
    private float tickTextSizeBig;
    private float tickTextSizeMedium;
    private float tickTextSizeSmall;
    private float tickBigDiff;
    private float avgTextSize;
    private float avgDataTextSize;
    private float avgTextY;
    private String speedText = "\u2212";
    /**
     * Speed units between adjacent labelled ticks, chosen in setMaxSpeed.
     */
    private int majorDiff;
    private String avgText = "\u2212";
    /**
     * Number of major intervals, so mTicks + 1 ticks and labels are drawn.
     */
    private int mTicks;
    /**
     * Total dial sweep in degrees from the zero position.
     */
    private float angle;

    private boolean touchEnabled;

    /**
     * Ratio of the view's shorter side to 1100 units; it stays 0 until the first onSizeChanged.
     */
    private float scale;

    private SpeedometerListener listener;

    /**
     * Minor subdivisions per major interval; a value of 1 draws none.
     */
    private int minorTicks;

    private final Rect textBounds;

    private boolean showDetailedTicks;

    public SpeedometerView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        colorStart = ThemeColors.getThemeColorPrimary(context);
        colorEnd = ThemeColors.getThemeColorSecondary(context);

        condensedBoldTypeface = ResourcesCompat.getFont(context, R.font.bold_condensed);

        condensedTypeface = ResourcesCompat.getFont(context, R.font.regular_condensed);

        tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickLabelPaint.setColor(Color.WHITE);
        tickLabelPaint.setTypeface(condensedTypeface);
        tickLabelPaint.setTextAlign(Paint.Align.CENTER);

        dataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dataPaint.setColor(Color.WHITE);
        dataPaint.setTypeface(condensedBoldTypeface);
        dataPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);

        outlineAndLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlineAndLinePaint.setStyle(Paint.Style.STROKE);
        outlineAndLinePaint.setColor(ThemeColors.getThemeColorTertiary(context));

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xAAF44336);

        majorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        majorTickPaint.setStyle(Paint.Style.STROKE);
        majorTickPaint.setColor(Color.WHITE);

        minorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        minorTickPaint.setStyle(Paint.Style.STROKE);
        minorTickPaint.setColor(ThemeColors.getThemeColorQuaternary(context));

        avgBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        avgBackgroundPaint.setStyle(Paint.Style.FILL);

        textBounds = new Rect();
    }

    /**
     * Last numeric speed parsed by setSpeedText; onDraw compares it with speedLimit.
     */
    private float speedValue;

    boolean isShowingAverage() {
        return showAverage;
    }

    void setShowAverageSpeed(boolean showAverageSpeed) {
        this.showAverage = showAverageSpeed;
    }

    void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    void setSpeedLimit(boolean enabled, int limit) {
        speedLimitEnabled = enabled;
        speedLimit = limit;
        invalidate();
    }

    void setShowDetailedTicks(boolean showDetailedTicks) {
        this.showDetailedTicks = showDetailedTicks;
        invalidate();
    }

    /**
     * If layout has already run, a new listener gets the current scale at once. Setting the same
     * listener again sends nothing.
     */
    void setListener(final SpeedometerListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
            if (scale != 0) {
                listener.onScaleChanged(scale);
            }
        }
    }

    void clearListener() {
        listener = null;
    }

    void setTitle(String text) {
        title = text;
        invalidate();
    }

    void setSpeedText(String text) {
        speedText = text;

        try {
            speedValue = Float.parseFloat(text);
        } catch (NumberFormatException ignored) {}

        invalidate();
    }

    void setMaxText(String text) {
        maxText = text;
        invalidate();
    }

    void setAvgText(String text) {
        avgText = text;
        invalidate();
    }

    /**
     * Example: maxSpeed 240 with touch enabled gives majorDiff 20, mTicks 12, angle 247.5 and
     * sweepAngle 20.625 degrees.
     */
    void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        if (maxSpeed >= 300) {
            majorDiff = 30;
            minorTicks = 15;
        } else if (maxSpeed >= 200) {
            majorDiff = 20;
            minorTicks = 10;
        } else if (maxSpeed >= 100) {
            majorDiff = 10;
            minorTicks = 5;
        } else {
            majorDiff = 5;
            minorTicks = 1;
        }

        // Integer division rounds down: maxSpeed 250 gives 12 intervals of 20, so the top label
        // reads 240.
        mTicks = maxSpeed / majorDiff;

        // Shorter dial when the max/average circle is shown
        if (touchEnabled) {
            angle = 247.5f;
        } else {
            angle = 315f;
        }
        sweepAngle = angle / mTicks;

        // computeTickDivision reads majorDiff and sweepAngle, so both must be set before this
        // call.
        minorTicks = computeTickDivision();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Draw background
        backgroundPaint.setShader(backgroundShader);
        // The dial radius is 490 units, so its 980-unit diameter leaves a margin inside the
        // 1100-unit reference.
        canvas.drawCircle(xMiddle, yMiddle, scale * 490, backgroundPaint);

        // speedValue holds the last speed text that parsed as a number. Text that does not parse
        // leaves the previous value, so the highlight tracks it.
        if (speedLimitEnabled && speedValue >= speedLimit) {
            // An inner 270-unit disc with the reversed gradient marks a speed at or above the
            // limit.
            backgroundPaint.setShader(limitShader);
            canvas.drawCircle(xMiddle, yMiddle, scale * 270, backgroundPaint);
        }

        // Draw current speed and title
        tickLabelPaint.setTypeface(condensedBoldTypeface);

        tickLabelPaint.setTextSize(titleTextSize);
        canvas.drawText(title, xMiddle, titleY, tickLabelPaint);

        tickLabelPaint.setTextSize(ScreenUtils.isHighPrecision() ? speedSizeSmall : speedSizeBig);
        canvas.drawText(speedText, xMiddle, speedY, tickLabelPaint);

        tickLabelPaint.setColor(Color.WHITE);

        // Example: limit 120 with majorDiff 20 and sweepAngle 20.625 gives 1.03125 degrees per
        // unit, so the arc starts at 112.5 + 123.75 = 236.25 degrees and sweeps 247.5 − 123.75 =
        // 123.75 degrees.
        if (speedLimitEnabled && speedLimit < mTicks * majorDiff) {
            // The arc starts at the limit's angle and runs to the end of the dial. The dial ends at
            // the top label, mTicks * majorDiff, which is below maxSpeed when mTicks was rounded down.
            canvas.drawArc(arcRect, 45 + 67.5f + speedLimit * (sweepAngle / majorDiff), angle - speedLimit * (sweepAngle / majorDiff), false, arcPaint);
        }

        // Draw major speedometer scale ticks
        canvas.save();
        // Ticks are drawn horizontally left of centre, at 180 degrees on screen. Turning by −67.5
        // puts zero at 112.5 degrees (lower left), the same angle drawTextOnCircle uses for label
        // 0. The dial then runs clockwise: a 315-degree dial ends at the lower right, and a
        // 247.5-degree dial ends at the right, which leaves the lower-right quadrant for the small
        // circle.
        canvas.rotate(-67.5f, xMiddle, yMiddle);

        // Drawing mTicks + 1 ticks puts one at each end of the dial.
        for (int i = 0; i < mTicks + 1; i++) {
            canvas.drawLine(tickStartX, yMiddle, majorTickStopX, yMiddle, majorTickPaint);
            canvas.rotate(sweepAngle, xMiddle, yMiddle);
        }

        canvas.restore();

        // Draw minor speedometer scale ticks
        if ((showDetailedTicks && sweepAngle >= 20) || sweepAngle >= 32) {
            canvas.save();

            float minorAngle = sweepAngle / minorTicks;

            // Starts one minor step past zero. Multiples of minorTicks are skipped because major
            // ticks already sit there. For example, minorTicks 2 and mTicks 12 draw only the odd
            // steps from 1 to 23, which is 12 ticks.
            canvas.rotate(-67.5f + minorAngle, xMiddle, yMiddle);
            for (int i = 1; i < mTicks * minorTicks; i++) {
                if (i % minorTicks != 0) {
                    canvas.drawLine(tickStartX, yMiddle, minorTickStopX, yMiddle, minorTickPaint);
                }
                canvas.rotate(minorAngle, xMiddle, yMiddle);
            }

            canvas.restore();
        }

        // Draw outline and background line
        canvas.drawCircle(xMiddle, yMiddle, scale * 490, outlineAndLinePaint);

        // Draw speedometer scale numbers
        tickLabelPaint.setTypeface(condensedTypeface);

        // The single-interval 5-unit dial gets the biggest labels, steps of 10 get medium labels,
        // and all others get the smallest.
        if (maxSpeed == 5) {
            tickLabelPaint.setTextSize(tickTextSizeBig);
        } else if (majorDiff == 10) {
            tickLabelPaint.setTextSize(tickTextSizeMedium);
        } else {
            tickLabelPaint.setTextSize(tickTextSizeSmall);
        }

        drawTextOnCircle(canvas, 45 + 67.5f, "0");
        for (int i = 0; i < mTicks + 1; i++) {
            // Labels are multiples of majorDiff, placed at the same angles as the major ticks.
            drawTextOnCircle(canvas, i * sweepAngle + 45 + 67.5f, String.valueOf(i * majorDiff));
        }

        if (touchEnabled) {
            // Draw average circle
            backgroundPaint.setShader(avgShader);
            // The fill and the outline share the centre and radius computed in onSizeChanged.
            canvas.drawCircle(avgCenterX, avgCenterY, avgCircleRadius, backgroundPaint);
            canvas.drawCircle(avgCenterX, avgCenterY, avgCircleRadius, outlineAndLinePaint);

            // Draw max/average label
            dataPaint.setTextSize(avgTextSize);
            // showAverage selects both the label and the value shown in the small circle.
            canvas.drawText(!showAverage ? "Max." : "Avg.", avgCenterX, avgTextY, dataPaint);

            // Draw max/average speed
            dataPaint.setTextSize(avgDataTextSize);
            canvas.drawText(!showAverage ? maxText : avgText, avgCenterX, avgCenterY, dataPaint);
        }
    }

    /**
     * Centres text on a point 385 units from the centre at textAngle degrees. Angles are measured
     * clockwise from the right, because screen y grows downward.
     */
    private void drawTextOnCircle(Canvas canvas, float textAngle, String text) {
        tickLabelPaint.getTextBounds(text, 0, text.length(), textBounds);
        textAngle = (float) Math.toRadians(textAngle);

        float x = xMiddle + (float) Math.cos(textAngle) * tickBigDiff;
        float y = yMiddle + (float) Math.sin(textAngle) * tickBigDiff;

        // (bottom + top) / 2 is the glyphs' vertical midpoint relative to the baseline, rounded
        // toward zero. Subtracting it centres the text on y: for example, top −30 and bottom 0
        // move the baseline 15 px down.
        canvas.drawText(text, x, y - (textBounds.bottom + textBounds.top) / 2, tickLabelPaint);
    }

    /**
     * Starts false, so the small circle shows Max. first.
     */
    private boolean showAverage = false;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Scale follows the shorter side: a 1080 by 1920 view gives 1080 / 1100, about 0.98. The
        // listener is told only when the value actually changes.
        if (h > w) {
            float standardHeight = 1100f;
            float newScale = w / standardHeight;

            if (scale != newScale) {
                scale = newScale;
                if (listener != null) {
                    listener.onScaleChanged(newScale);
                }
            }
        } else {
            float standardHeight = 1100f;

            float newScale = h / standardHeight;

            if (scale != newScale) {
                scale = newScale;
                if (listener != null) {
                    listener.onScaleChanged(newScale);
                }
            }
        }

        yMiddle = h / 2f;
        xMiddle = w / 2f;

        titleTextSize = scale * 94f;
        titleY = yMiddle + scale * 159f;

        speedSizeBig = scale * 245f;
        speedY = yMiddle + scale * 31f;
        speedSizeSmall = scale * 190f;

        // Ticks are drawn along the horizontal radius and then rotated, so tickStartX is the left
        // edge of the 490-unit dial.
        tickStartX = xMiddle - scale * 490f;
        // Major ticks run 53 units in from the rim, and minor ticks run 35 units.
        majorTickStopX = tickStartX + scale * 53f;
        minorTickStopX = tickStartX + scale * 35;
        majorTickPaint.setStrokeWidth(scale * 9f);
        minorTickPaint.setStrokeWidth(scale * 4f);
        outlineAndLinePaint.setStrokeWidth(scale * 2.5f);
        arcPaint.setStrokeWidth(scale * 9f);
        // The arc sits on a 485-unit radius, just inside the 490-unit outline.
        arcRect = new RectF(xMiddle - 485f * scale, yMiddle - 485f * scale, xMiddle
                + 485f * scale, yMiddle + 485f * scale);

        // The small circle's diameter is the smaller of two spans. The horizontal span is 215
        // units plus size. The vertical span runs from (355 units below centre minus size) down to
        // a 35-unit bottom margin. For example, a 1100 by 1100 view at scale 1 gives min(445, 390)
        // = 390, so the radius is 195.
        int size = Math.round(230 * scale);
        float availableSpaceLeft = w - 35 * scale - (w - 250 * scale - size);
        float availableSpaceTop = h - 35 * scale - (yMiddle + 355 * scale - size);
        float diameter = Math.min(availableSpaceLeft, availableSpaceTop);
        avgCircleRadius = diameter / 2f;
        float availableRange = w - 35 * scale;
        // Centre X averages the leftmost allowed centre and the centre that touches the 35-unit
        // right margin: (800 + 870) / 2 = 835 in the example.
        avgCenterX = (xMiddle + 285 * scale - size + avgCircleRadius + availableRange
                - avgCircleRadius) / 2;

        // In the example, 550 + 355 − 230 + 195 = 870, so the circle's bottom reaches h − 35.
        avgCenterY = yMiddle + 355 * scale - size + avgCircleRadius;

        avgTextSize = scale * 52f;
        avgTextY = avgCenterY + scale * 83f;

        avgDataTextSize = scale * 112f;

        tickTextSizeSmall = scale * 43f;
        tickTextSizeMedium = scale * 44f;
        tickTextSizeBig = scale * 45f;
        tickBigDiff = scale * 385f;

        int[] normalColors = {colorStart, colorEnd};
        float[] normalPositions = {0.6f, 1.0f};
        // The inner 60 percent of the disc is solid colorStart, blending to colorEnd at the rim;
        // CLAMP keeps the end colour beyond the radius.
        backgroundShader = new RadialGradient(xMiddle, yMiddle, scale * 490, normalColors, normalPositions, Shader.TileMode.CLAMP);

        int[] avgColors = {colorStart, colorEnd};
        float[] avgPositions = {0.45f, 1.0f};
        avgShader = new RadialGradient(avgCenterX, avgCenterY, avgCircleRadius, avgColors, avgPositions, Shader.TileMode.CLAMP);

        int[] speedLimitColors = {colorEnd, colorStart};
        float[] speedLimitPositions = {0.2f, 1.0f};
        // The reversed colours and the 270-unit radius match the limit disc drawn in onDraw.
        limitShader = new RadialGradient(xMiddle, yMiddle, scale * 270, speedLimitColors, speedLimitPositions, Shader.TileMode.CLAMP);
    }

    /**
     * Prefers a division matching majorDiff (5 for 5 or 10, 4 for 20, 3 for 30) when each minor
     * step is at least 6 degrees. Otherwise it tries halves, and failing that returns 1, which
     * draws nothing. Example: sweepAngle 20.625 with majorDiff 20 gives 5.16 degrees (fails), then
     * 10.3 degrees (passes), so the result is 2.
     */
    private int computeTickDivision() {
        switch (majorDiff) {
            case 5:
            case 10:
                if (sweepAngle / 5 >= 6) {
                    return 5;
                }
                break;
            case 20:
                if (sweepAngle / 4 >= 6) {
                    return 4;
                }
                break;
            case 30:
                if (sweepAngle / 3 >= 6) {
                    return 3;
                }
                break;
        }
        if (sweepAngle / 2 >= 6) {
            return 2;
        } else {
            return 1;
        }
    }

    private int maxSpeed;

    /**
     * Field initialisers run after the View super constructor, so getContext() is already set
     * here.
     */
    final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming onDown keeps the gesture events coming, which double-tap and long-press
            // detection need.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            showAverage = !showAverage;
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press goes to onMaxLongPress or onAverageLongPress, according to what the
            // circle shows.
            if (listener != null) {
                if (!showAverage) {
                    listener.onMaxLongPress();
                } else {
                    listener.onAverageLongPress();
                }
            }
        }
    });

    /**
     * Tests the circle's bounding square, so touches in its corners also count; points on the
     * edges do not.
     */
    private boolean isTouchInCenter(float x, float y) {
        return x < avgCenterX + avgCircleRadius && x > avgCenterX - avgCircleRadius && y < avgCenterY + avgCircleRadius && y > avgCenterY - avgCircleRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        // Each event is tested on its own. Outside the square, or with touch disabled, it returns
        // false and the detector never sees the event.
        if (isTouchInCenter(x, y) && touchEnabled) {
            return gestureDetector.onTouchEvent(event);
        }

        return false;
    }

    private int speedLimit;
    private boolean speedLimitEnabled;
    private Shader limitShader;
}
