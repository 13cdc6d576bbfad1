package apps.speedometer;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.flow.AnalyticsLogger;

/**
 * Themes are saved as style entry names and resolved back to ids through getIdentifier.
 */
class ThemeColors {

    static boolean isDynamicColorSupported() {

        return AnalyticsLogger.isPremium();
    }

    static int getThemeId(Context context) {

        // getIdentifier returns 0 for a name that is not a style in this package, so an unknown
        // saved name falls back to the default style.
        int themeId = context.getResources().getIdentifier(
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "THEME",
                        context.getResources().getResourceEntryName(2132017816)
                ),
                "style", context.getPackageName()
        );

        if (themeId > 0) {

            return themeId;
        }

        return 2132017816;
    }

    static int getSettingsThemeId(Context context) {

        int themeId = context.getResources().getIdentifier(
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "SETTINGSTHEME",
                        context.getResources().getResourceEntryName(2132017599)
                ),
                "style", context.getPackageName()
        );

        if (themeId > 0) {

            return themeId;
        }

        return 2132017599;
    }

    /**
     * index must be a resource id, not a list position; getResourceEntryName throws
     * Resources.NotFoundException for an unknown id.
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

    static void setStartTheme(Context context, int index) {

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("STARTTHEME", context.getResources().getResourceEntryName(index))
                .apply();
    }

    private static String getThemeName(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(
                        "THEME",
                        context.getResources().getResourceEntryName(2132017816)
                );
    }

    /**
     * Positions 2 and 3 pick the alternatives; every other position, 0 and 1 included, gives the
     * default. The three style mappers must keep the same position order.
     */
    static int getThemeStyle(int startItemPosition) {

        switch (startItemPosition) {
            case (2):
                return 2132017823;
            case (3):
                return 2132017815;
            default:
                return 2132017816;
        }
    }

    static int getSettingsThemeStyle(int startItemPosition) {

        switch (startItemPosition) {
            case (2):
                return 2132017600;
            case (3):
                return 2132017598;
            default:
                return 2132017599;
        }
    }

    static int getStartThemeStyle(int startItemPosition) {

        switch (startItemPosition) {
            case (2):
                return 2132017666;
            case (3):
                return 2132017664;
            default:
                return 2132017665;
        }
    }

    /**
     * The color getters key off the saved name: only "Theme.Black" and "Theme.Grey" match, and any
     * other name takes the default colors, just as getThemeId falls back to the default style.
     */
    static int getThemeColorPrimary(Context context) {

        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, 2131099747);
            case "Theme.Grey":
                return ContextCompat.getColor(context, 2131099749);
            default:
                return ContextCompat.getColor(context, 2131099748);
        }
    }

    static int getThemeColorSecondary(Context context) {

        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, 2131099735);
            case "Theme.Grey":
                return ContextCompat.getColor(context, 2131099737);
            default:
                return ContextCompat.getColor(context, 2131099736);
        }
    }

    static int getThemeColorTertiary(Context context) {

        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, 2131099750);
            case "Theme.Grey":
                return ContextCompat.getColor(context, 2131099752);
            default:
                return ContextCompat.getColor(context, 2131099751);
        }
    }

    static int getThemeColorQuaternary(Context context) {

        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, 2131099753);
            case "Theme.Grey":
                return ContextCompat.getColor(context, 2131099755);
            default:
                return ContextCompat.getColor(context, 2131099754);
        }
    }

    static int getThemeTextColor(Context context) {

        switch (getThemeName(context)) {
            case "Theme.Black":
                return ContextCompat.getColor(context, 2131100584);
            case "Theme.Grey":
                return ContextCompat.getColor(context, 2131100586);
            default:
                return ContextCompat.getColor(context, 2131100585);
        }
    }
}
