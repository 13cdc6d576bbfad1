/*
 * Draws an icon with one line of text beside it, centering the pair in the view. The icon and text
 * come from the android:drawable and android:text XML attributes, and setText can replace the text
 * later. onSizeChanged derives a scale from the shorter side divided by 1100 and sets the text
 * size and icon size from it. onDraw lays both items out from these values, so it relies on icon
 * and text being set and on a size pass having run first.
 */
package apps.speedometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

public class InfoView extends View {

    private int iconSize;
    /**
     * scale stays 0 until the first onSizeChanged call.
     */
    private float halfWidth, halfHeight, scale = 0.0F;
    private Drawable icon;
    private String text;
    private Paint textPaint;
    private Rect textBounds;

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        Typeface infoFont = ResourcesCompat.getFont(context, R.font.regular_condensed);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(infoFont);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textBounds = new Rect();

        // Without attributes, icon and text stay null.
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoView, 0, 0);

            setIcon(a.getDrawable(R.styleable.InfoView_android_drawable));
            setText(a.getString(R.styleable.InfoView_android_text));

            a.recycle();
        }
    }

    private void setIcon(Drawable drawable) {
        icon = drawable;
        invalidate();
    }

    public void setText(String value) {
        text = value;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        float textWidth = textBounds.width(), margin = scale * 200.0F;
        // The width left over after the icon, the text and the gap is split equally between both
        // sides. Example: width 1100, scale 1.0, icon 650, text 300 wide and margin 200 give (1100
        // - 650 - 300 - 200) / 2 = -25.
        float offsetX = (halfWidth * 2 - iconSize - textWidth - margin) / 2;
        float offsetY = (halfHeight * 2.0F - iconSize) / 2;

        icon.setBounds(
                Math.round(offsetX),
                Math.round(offsetY),
                Math.round(offsetX) + iconSize,
                Math.round((halfHeight * 2.0F + iconSize) / 2)
        );
        icon.draw(canvas);

        // Reuses textBounds to read the canvas clip height, then measures the text into it again.
        canvas.getClipBounds(textBounds);
        int cHeight = textBounds.height();

        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Chooses the baseline so that the text's measured box is centered vertically within the
        // clip height.
        float y = (cHeight / 2.0F + textBounds.height() / 2.0F - textBounds.bottom);
        // The text's center sits after the icon, the margin gap and half the text width, matching
        // the centered text alignment.
        float x = offsetX + margin + iconSize + (textWidth / 2.0F);

        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The scale uses the shorter side. Example: a 550 x 800 view gives scale 0.5, text size
        // 326 and icon size 325 px.
        if (h > w) {

            float newScale = w / 1100.0F;

            if (scale != newScale) {

                scale = newScale;
            }
        } else {
            float newScale = h / 1100.0F;

            if (scale != newScale) {

                scale = newScale;
            }
        }

        halfWidth = w / 2.0F;
        halfHeight = h / 2.0F;

        textPaint.setTextSize(652.0F * scale);

        // A zero-sized view keeps the previous icon size.
        if(scale != 0.0F) {

            iconSize = Math.round(650.0F * scale);
        }
    }
}
