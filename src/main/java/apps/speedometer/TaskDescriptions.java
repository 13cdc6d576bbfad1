/*
 * Builds an ActivityManager.TaskDescription from a title, an icon resource id and a primary
 * colour, passing them straight to the framework constructor.
 */
package apps.speedometer;

import android.app.ActivityManager;

public final class TaskDescriptions {
    public static ActivityManager.TaskDescription newTaskDescription(String title, int iconRes, int primaryColor) {
        return new ActivityManager.TaskDescription(title, iconRes, primaryColor);
    }
}
