/*
 * Applies the user's saved night-mode choice to the whole process at startup, then initializes
 * analytics.
 */
package apps.speedometer;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import app.flow.AnalyticsLogger;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs in onCreate so the default night mode is already set when the first activity is
        // created.
        applyNightMode();
        AnalyticsLogger.initialize(this);
    }

    void applyNightMode() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds strings: "1" forces light, "2" forces dark, "4" goes dark while
        // battery saver is on, and any other value, including a default resource value that
        // matches none of these, follows the system setting.
        String option = sharedPref.getString("theme", getString(R.string.theme_default));

        switch (option) {
            case ("1"):
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case ("2"):
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case ("4"):
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}
