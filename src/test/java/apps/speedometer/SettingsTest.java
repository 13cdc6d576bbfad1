/*
 * Checks the settings screen and the theme code it drives: that the preference tree holds every
 * key, that a switch reaches an open main screen, that the speed-limit editor filters digits, that
 * theme codes set night mode, that the colour picker previews before it saves, and that theme
 * positions map to styles and colours. The range filter is also tested directly, where a null
 * result keeps an edit and an empty string drops it.
 */
package apps.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.util.NumberRangeInputFilter;

/** The settings screen, night mode, the colour picker and the themes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String[] KEYS = {"theme", "speedometer_color", "accuracy", "unit_of_speed1", "unit_of_speed2",
            "unit_of_distance", "unit_of_accuracy", "max_speed_displayed", "show_intermediate_tick_marks",
            "show_speed_limit", "speed_limit", "show_street", "show_max_speed", "save_distance", "keep_screen_on"};

    private static SharedPreferences prefs() {
        return MainScreenTest.prefs();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets up a settings activity, idles so the fragment transaction commits, and returns the
     * fragment from its container.
     */
    private static PreferenceFragmentCompat openSettings() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void theSettingsHoldEveryKeyAndAChangeReachesTheMainScreen() {
        ActivityController<SpeedometerActivity> controller = Robolectric.buildActivity(SpeedometerActivity.class).setup();
        SpeedometerActivity main = controller.get();
        PreferenceFragmentCompat fragment = openSettings();
        for (String key : KEYS) {
            assertNotNull(key, fragment.findPreference(key));
        }
        SwitchPreferenceCompat street = fragment.findPreference("show_street");
        // Turning the switch off hides the street on the main screen, which is still running.
        street.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.street).getVisibility());
        // a closed main screen no longer listens
        MainScreenTest.close(controller);
        // This click turns the switch back on, yet the closed screen's street stays hidden.
        street.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.street).getVisibility());

        // the speed limit is typed through NumberRangeInputFilter
        fragment.findPreference("speed_limit").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        // The preference dialog is a fragment under the androidx dialog tag, and its EditText has
        // the platform edit id.
        EditText field = dialog.requireDialog().findViewById(android.R.id.edit);
        field.setText("39");
        // Appending 1 to 39 would make 391, above 390, so the edit is dropped; 390 is at the bound
        // and kept.
        field.append("1");
        assertEquals("39", field.getText().toString());
        field.append("0");
        assertEquals("390", field.getText().toString());
        // a selected digit is replaced, not appended to
        field.getText().replace(0, 1, "1");
        assertEquals("190", field.getText().toString());
    }

    @Test
    public void aThemeChangeSetsNightModeAtOnce() {
        // A main screen is set up first, and each theme write then changes the default night mode
        // with no further call.
        Robolectric.buildActivity(SpeedometerActivity.class).setup();
        String[][] codes = {{"2", "" + AppCompatDelegate.MODE_NIGHT_YES}, {"1", "" + AppCompatDelegate.MODE_NIGHT_NO},
                {"4", "" + AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY}, {"3", "" + AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM}};
        for (String[] code : codes) {
            prefs().edit().putString("theme", code[0]).apply();
            assertEquals(Integer.parseInt(code[1]), AppCompatDelegate.getDefaultNightMode());
        }
    }

    @Test
    public void theColourPickerPreviewsAPickSavesItOnlyOnSaveAndTheMainScreenTakesIt() throws Exception {
        SpeedometerActivity main = Robolectric.buildActivity(SpeedometerActivity.class).setup().get();
        // Clicking the colour preference starts the picker activity.
        openSettings().findPreference("speedometer_color").performClick();
        assertEquals(ColorPickerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putString("speedometer_color", "2").apply();
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        // The saved code 2 preselects ball two.
        assertTrue((Boolean) MainScreenTest.read(picker.findViewById(R.id.ball_two), "checked"));
        picker.findViewById(R.id.ball_three).performClick();
        // A pick previews the black primary colour and unchecks the old ball but writes nothing.
        assertEquals(ContextCompat.getColor(picker, R.color.primary_black), MainScreenTest.read(picker.findViewById(R.id.preview), "mainColor"));
        assertFalse((Boolean) MainScreenTest.read(picker.findViewById(R.id.ball_two), "checked"));
        assertEquals("2", prefs().getString("speedometer_color", null));

        // Save writes code 3 and finishes the picker, and the main screen's theme and settings
        // theme become Black.
        picker.findViewById(R.id.save_btn).performClick();
        assertTrue(picker.isFinishing());
        assertEquals("3", prefs().getString("speedometer_color", null));
        assertEquals(R.style.Theme_Black, ThemeColors.getThemeId(main));
        assertEquals(R.style.SettingsTheme_Black, ThemeColors.getSettingsThemeId(main));

        // leaving without Save keeps the saved pick
        ColorPickerActivity again = Robolectric.buildActivity(ColorPickerActivity.class).setup().get();
        again.findViewById(R.id.ball_one).performClick();
        again.finish();
        assertEquals("3", prefs().getString("speedometer_color", null));
    }

    @Test
    public void positionsMapToStylesInOneOrderAndTheColoursFollowTheSavedTheme() {
        // Rows are positions 2, 3 and 1; names gives the suffix each style must carry, with null
        // for position 1, whose styles are Theme.Blue, SettingsTheme and StartTheme.
        int[][] styles = {
                {ThemeColors.getThemeStyle(2), ThemeColors.getSettingsThemeStyle(2), ThemeColors.getStartThemeStyle(2)},
                {ThemeColors.getThemeStyle(3), ThemeColors.getSettingsThemeStyle(3), ThemeColors.getStartThemeStyle(3)},
                {ThemeColors.getThemeStyle(1), ThemeColors.getSettingsThemeStyle(1), ThemeColors.getStartThemeStyle(1)}};
        String[] names = {"Grey", "Black", null};
        int[] primary = {R.color.primary_grey, R.color.primary_black, R.color.primary_default};
        int[] text = {R.color.text_grey, R.color.text_black, R.color.text_default};
        for (int i = 0; i < styles.length; i++) {
            String[] entries = {context().getResources().getResourceEntryName(styles[i][0]),
                    context().getResources().getResourceEntryName(styles[i][1]),
                    context().getResources().getResourceEntryName(styles[i][2])};
            assertEquals(names[i] == null ? "Theme.Blue" : "Theme." + names[i], entries[0]);
            assertEquals(names[i] == null ? "SettingsTheme" : "SettingsTheme." + names[i], entries[1]);
            assertEquals(names[i] == null ? "StartTheme" : "StartTheme." + names[i], entries[2]);
            // setTheme stores the style, so getThemeId reads it back and the primary and text
            // colours follow it.
            ThemeColors.setTheme(context(), styles[i][0]);
            assertEquals(styles[i][0], ThemeColors.getThemeId(context()));
            assertEquals(ContextCompat.getColor(context(), primary[i]), ThemeColors.getThemeColorPrimary(context()));
            assertEquals(ContextCompat.getColor(context(), text[i]), ThemeColors.getThemeTextColor(context()));
        }
        // Positions 0 and 4 give the same style.
        assertEquals(ThemeColors.getThemeStyle(0), ThemeColors.getThemeStyle(4));
        prefs().edit().putString("THEME", "Unknown").apply();
        // The loop last set the Blue theme, and an unknown value under THEME still yields
        // Theme_Blue.
        assertEquals(R.style.Theme_Blue, ThemeColors.getThemeId(context()));
    }

    @Test
    public void theRangeFilterTakesBoundsInEitherOrderInclusiveAndReadsTheTextAsEdited() {
        // Bounds given as 100 then 1 still mean 1 to 100.
        NumberRangeInputFilter filter = new NumberRangeInputFilter(100, 1);
        assertNull(filter.filter("1", 0, 1, new SpannedString(""), 0, 0));
        // The arguments are the typed text, its range, the current text and the span it replaces;
        // 0 after 10 makes 100, the inclusive top, so it is kept.
        assertNull(filter.filter("0", 0, 1, new SpannedString("10"), 2, 2));
        // 101 and 125 pass the top, and 5 inserted before 20 makes 520.
        assertEquals("", filter.filter("1", 0, 1, new SpannedString("10"), 2, 2));
        assertEquals("", filter.filter("5", 0, 1, new SpannedString("12"), 2, 2));
        assertEquals("", filter.filter("5", 0, 1, new SpannedString("20"), 0, 0));
        // 0 is below the bottom, a lone minus sign is no number, and ten nines lie far outside the
        // range, so each is dropped.
        assertEquals("", filter.filter("0", 0, 1, new SpannedString(""), 0, 0));
        assertEquals("", filter.filter("-", 0, 1, new SpannedString(""), 0, 0));
        assertEquals("", filter.filter("9999999999", 0, 10, new SpannedString(""), 0, 0));
    }
}
