/*
 * Lets the user pick one of three speedometer color sets and save the choice. The three ColorBall
 * views act as a radio group through selectBall. Each ball click recolors the ColorPreview and
 * updates selectedColor, and the save button writes that value to the "speedometer_color"
 * preference and closes the screen. onCreate applies the theme and task description before
 * super.onCreate. The preview's scale listener is attached in onStart and removed in onStop, so
 * the label and button text follow the preview's scale only while the screen is started.
 */
package apps.speedometer;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import placeholder.PlaceholderAds;

import apps.r.speedometer.view.ColorBall;
import apps.r.speedometer.view.ColorPreview;

import java.util.Objects;

public class ColorPickerActivity extends AppCompatActivity implements
        View.OnClickListener, ColorPreview.ScaleListener {

    private ColorPreview preview;
    private ColorBall ballOne, ballTwo, ballThree;
    private TextView label;
    private Button saveButton;
    /**
     * The pending choice, "1" to "3". It is loaded from the preference in onCreate, changed by
     * ball clicks, and saved only when the save button is pressed.
     */
    private String selectedColor;

    /**
     * Unchecks all three balls and then checks the given one, so exactly one is checked after each
     * call.
     */
    private void selectBall(ColorBall ball) {

        ballOne.setChecked(false);
        ballTwo.setChecked(false);
        ballThree.setChecked(false);
        ball.setChecked(true);
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB bitmap. The pre-P task description
     * below needs a Bitmap rather than a resource id.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {

        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));

        return bitmap;
    }

    @Override
    public void onScaleChanged(float scale) {

        // Example: scale 1.0 on a screen with density 2.0 gives (42 - 0.5) / 2 = 20.75, and this
        // size is applied to both the label and the button.
        float labelSize = ((scale * 42.0F - 0.5F) / getResources().getDisplayMetrics().density);

        label.setTextSize(labelSize);
        saveButton.setTextSize(labelSize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);

        // The theme must be set before super.onCreate and setContentView, so that the attributes
        // resolved below and the inflated views use it.
        setTheme(ThemeColors.getSettingsThemeId(this));

        TypedValue typedValue = new TypedValue();
        // Reads the color and icon for the recents-screen task description from the current theme.
        // The same color later tints the toolbar.
        getTheme().resolveAttribute(R.attr.taskDescriptionPrimaryColor, typedValue, true);
        final int color = typedValue.data;
        getTheme().resolveAttribute(R.attr.taskDescriptionIcon, typedValue, true);
        final int icon = typedValue.resourceId;
        // API 28 and later accept an icon resource id. Older versions need the icon drawn into a
        // bitmap, and requireNonNull throws if the drawable cannot be loaded.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {

            NoOpHelper.noOp();
            setTaskDescription(TaskDescriptions.newTaskDescription(getString(R.string.app_name), icon, color));
        } else {

            //noinspection deprecation
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), drawableToBitmap(Objects.requireNonNull(ContextCompat.getDrawable(this, icon))), color));
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_picker);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(color);

        PlaceholderAds.load(this, null, null);

        getWindow().setStatusBarColor(ThemeColors.getThemeColorPrimary(this));

        preview = findViewById(R.id.preview);
        // The preview starts with the three colors ThemeColors derives from the saved "THEME"
        // preference.
        preview.setColors(ThemeColors.getThemeColorPrimary(this),
                ThemeColors.getThemeColorSecondary(this),
                ThemeColors.getThemeColorTertiary(this));

        ballOne = findViewById(R.id.ball_one);
        ballTwo = findViewById(R.id.ball_two);
        ballThree = findViewById(R.id.ball_three);

        // Each ball shows the primary color of its set: ball one the default set, ball two the
        // grey set, ball three the black set.
        ballOne.setColor(ContextCompat.getColor(this, R.color.primary_default));
        ballTwo.setColor(ContextCompat.getColor(this, R.color.primary_grey));
        ballThree.setColor(ContextCompat.getColor(this, R.color.primary_black));

        ballOne.setOnClickListener(this);
        ballTwo.setOnClickListener(this);
        ballThree.setOnClickListener(this);

        label = findViewById(R.id.color_picker_label);
        saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to "1". A stored value outside "1" to "3" leaves every ball unchecked, because
        // the switch has no default branch.
        selectedColor = sharedPref.getString("speedometer_color", "1");

        switch (selectedColor) {
            case "1":
                selectBall(ballOne);
                break;
            case "2":
                selectBall(ballTwo);
                break;
            case "3":
                selectBall(ballThree);
                break;
        }

        final HorizontalScrollView horizontalScrollView = findViewById(R.id.color_picker_scroll_view);
        // After 500 ms, scrolls the color row to its right end, giving the row time to be laid out
        // first.
        horizontalScrollView.postDelayed(() -> horizontalScrollView.fullScroll(View.FOCUS_RIGHT), 500);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        switch (view.getId()) {
            case (R.id.ball_one):

                selectBall(ballOne);
                preview.setColors(ContextCompat.getColor(this, R.color.primary_default),
                        ContextCompat.getColor(this, R.color.secondary_default),
                        ContextCompat.getColor(this, R.color.tertiary_default));
                selectedColor = "1";
                break;

            case (R.id.ball_two):

                selectBall(ballTwo);
                preview.setColors(ContextCompat.getColor(this, R.color.primary_grey),
                        ContextCompat.getColor(this, R.color.secondary_grey),
                        ContextCompat.getColor(this, R.color.tertiary_grey));
                selectedColor = "2";
                break;

            case (R.id.ball_three):

                selectBall(ballThree);
                preview.setColors(ContextCompat.getColor(this, R.color.primary_black),
                        ContextCompat.getColor(this, R.color.secondary_black),
                        ContextCompat.getColor(this, R.color.tertiary_black));
                selectedColor = "3";
                break;

            case (R.id.save_btn):

                // Writes only when the choice differs from the stored value, and apply() commits
                // asynchronously. finish() runs whether or not anything was written.
                if(!selectedColor.equals(sharedPref.getString("speedometer_color", "1"))) {

                    sharedPref.edit().putString("speedometer_color", selectedColor).apply();
                }
                finish();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the activity is started. onStop clears it, so the preview does not
        // resize text in a stopped activity.
        preview.setListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        preview.clearListener();
    }
}
