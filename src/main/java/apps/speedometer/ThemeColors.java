/*
 * Static helpers that store the chosen theme for three groups of screens in default
 * SharedPreferences, as style resource entry names, and turn those names back into style ids and
 * colors. The setters write names under "THEME", "SETTINGSTHEME" and "STARTTHEME". getThemeId and
 * getSettingsThemeId resolve the stored name with getIdentifier and fall back to the base style.
 * The get...Style methods map a list position to a style id. The color getters read the "THEME"
 * name and pick the black, grey or default color resource.
 */
package apps.speedometer;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.flow.AnalyticsLogger;

class ThemeColors {

    /**
     * Returns whatever AnalyticsLogger.isPremium reports.
     */
    static boolean isDynamicColorSupported() {

        return AnalyticsLogger.isPremium();
    }

    static int getThemeId(Context context) {

        // getIdentifier returns 0 when the stored name matches no style in this package, and in
        // that case Theme_Blue is used.
        int themeId = context.getResources().getIdentifier(
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "THEME",
                        context.getResources().getResourceEntryName(R.style.Theme_Blue)
                ),
                "style", context.getPackageName()
        );

        if (themeId > 0) {

            return themeId;
        }

        return R.style.Theme_Blue;
    }

    static int getSettingsThemeId(Context context) {

        // Same lookup as getThemeId, but under the "SETTINGSTHEME" key, with SettingsTheme as the
        // default and the fallback.
        int themeId = context.getResources().getIdentifier(
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "SETTINGSTHEME",
                        context.getResources().getResourceEntryName(R.style.SettingsTheme)
                ),
                "style", context.getPackageName()
        );

        if (themeId > 0) {

            return themeId;
        }

        return R.style.SettingsTheme;
    }

    /**
     * index must be a style resource id, not a list position, and getResourceEntryName throws for
     * an invalid id. The name is stored rather than the numeric id, and getThemeId maps it back.
     */
    static void setTheme(Context context, int index) {

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("THEME", context.getResources().getResourceEntryName(index))
                .apply();
    }

    static void setSettingsTheme(Context context, int index) {

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SETTINGSTHEME", context.getResources().getResourceEntryName(index))
                .apply();
    }

    /**
     * Stored the same way as the other two themes, under its own key.
     */
    static void setStartTheme(Context context, int index) {

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("STARTTHEME", context.getResources().getResourceEntryName(index))
                .apply();
    }

    /**
     * Falls back to the entry name of Theme_Blue, the same default getThemeId uses.
     */
    private static String getThemeName(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(
                        "THEME",
                        context.getResources().getResourceEntryName(R.style.Theme_Blue)
                );
    }

    /**
     * Positions 2 and 3 select grey and black. Any other value, including 1 or one out of range,
     * gives the base theme. The two methods below follow the same mapping.
     */
    static int getThemeStyle(int startItemPosition) {

        switch (startItemPosition) {
            case (2):
                return R.style.Theme_Grey;
            case (3):
                return R.style.Theme_Black;
            default:
                return R.style.Theme_Blue;
        }
    }

    static int getSettingsThemeStyle(int startItemPosition) {

        switch (startItemPosition) {
            case (2):
                return R.style.SettingsTheme_Grey;
            case (3):
                return R.style.SettingsTheme_Black;
            default:
                return R.style.SettingsTheme;
        }
    }

    static int getStartThemeStyle(int startItemPosition) {

        switch (startItemPosition) {
            case (2):
                return R.style.StartTheme_Grey;
            case (3):
                return R.style.StartTheme_Black;
            default:
                return R.style.StartTheme;
        }
    }

    static int getThemeColorPrimary(Context context) {

        // Style entry names keep their dots, so R.style.Theme_Black is saved as "Theme.Black" and
        // matches these cases. Any other name gets the default colors.
        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, R.color.primary_black);
            case "Theme.Grey":
                return ContextCompat.getColor(context, R.color.primary_grey);
            default:
                return ContextCompat.getColor(context, R.color.primary_default);
        }
    }

    static int getThemeColorSecondary(Context context) {

        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, R.color.secondary_black);
            case "Theme.Grey":
                return ContextCompat.getColor(context, R.color.secondary_grey);
            default:
                return ContextCompat.getColor(context, R.color.secondary_default);
        }
    }

    static int getThemeColorTertiary(Context context) {

        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, R.color.tertiary_black);
            case "Theme.Grey":
                return ContextCompat.getColor(context, R.color.tertiary_grey);
            default:
                return ContextCompat.getColor(context, R.color.tertiary_default);
        }
    }

    static int getThemeColorQuaternary(Context context) {

        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, R.color.quaternary_black);
            case "Theme.Grey":
                return ContextCompat.getColor(context, R.color.quaternary_grey);
            default:
                return ContextCompat.getColor(context, R.color.quaternary_default);
        }
    }

    /**
     * Every color getter uses the same three-way name mapping, so a new theme needs a case in each
     * of these five getters to get its own colors.
     */
    static int getThemeTextColor(Context context) {

        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, R.color.text_black);
            case "Theme.Grey":
                return ContextCompat.getColor(context, R.color.text_grey);
            default:
                return ContextCompat.getColor(context, R.color.text_default);
        }
    }
}
