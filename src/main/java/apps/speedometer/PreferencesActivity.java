/*
 * Shows the settings screen: the activity applies the saved settings theme, sets up a toolbar and
 * hosts a fragment that inflates the preference tree from XML, with custom input only on the speed
 * limit editor.
 */
package apps.speedometer;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.util.NumberRangeInputFilter;

/**
 * Settings screen: every preference that SpeedometerActivity and App read. SpeedometerActivity
 * applies each change through its preference listener.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // and toolbar take its colours.
        setTheme(ThemeColors.getSettingsThemeId(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);
        setSupportActionBar(findViewById(R.id.settings_toolbar));

        // On recreation the fragment manager restores the fragment itself, and adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // The speed limit is a whole number up to the dial's highest maximum
            EditTextPreference speedLimit = findPreference("speed_limit");
            // The listener runs each time the dialog binds its EditText, so every opening gets the
            // digit keyboard and the filter.
            speedLimit.setOnBindEditTextListener(editText -> {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // An edit whose result falls outside 1 to 390 is dropped, so typing 1 after 39
                // keeps 39, while 390 itself is accepted.
                editText.setFilters(new InputFilter[]{new NumberRangeInputFilter(1, 390)});
            });
        }
    }
}
