/*
 * Stand-in for the premium SDK's permission dialogs, which no registry serves: the rationale dialog resumes
 * the request; the permanently-denied dialog opens the app's settings page, where the permission can be
 * given, or closes.
 */
package permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionDialogs
{
    public static void showRationaleDialog(final Context context, final PermissionHelper permissionHelper,
            final String title, final String message, final String positive)
    {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> permissionHelper.launch())
                .show();
    }

    public static void showDeniedDialog(final Context context, final String title, final String message,
            final String positive, final String negative)
    {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> context.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null))))
                .setNegativeButton(negative, null)
                .show();
    }
}
