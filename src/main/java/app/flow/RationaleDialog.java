/*
 * Runs the location permission request through a PermissionHelper by registering its four outcome
 * callbacks and then calling request(). A grant or a denial is reported to the caller's
 * RationaleListener as the primary or the secondary action. The rationale and permanently-denied
 * cases instead show dialogs built from string resources through PermissionDialogs and do not call
 * the listener.
 */
package app.flow;

import permissions.PermissionDialogs;
import permissions.PermissionHelper;

import apps.speedometer.R;

import android.Manifest;
import android.content.Context;

public class RationaleDialog
{
    /**
     * Outcome callbacks: primary runs on grant, secondary on denial.
     */
    public interface RationaleListener
    {
        void onPrimaryAction();
        void onSecondaryAction();
    }

    /**
     * Fine and coarse location, in a new array on each call.
     */
    public static String[] locationPermissions()
    {
        return new String[]
                {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };
    }

    public static void showLocationPermissionFlow(
            final Context context,
            final PermissionHelper permissionHelper,
            final RationaleListener listener)
    {
        // request() comes last in the chain, so every handler is registered before the request
        // starts.
        permissionHelper.onGranted(permissionsGranted ->
        {
            listener.onPrimaryAction();
        }).onDenied((permissionsGranted, permissionsDenied) ->
        {
            listener.onSecondaryAction();
        }).onRationale((resumePermissionsRequest, permissionsToRequest) ->
        {
            // Title and message come from app strings and the button from the platform OK label;
            // the helper is passed along with them.
            final String title =
                    context.getString(R.string.please_allow_location_access);
            final String message =
                    context.getString(R.string.please_allow_location_access_from_app_settings);
            final String positive =
                    context.getString(android.R.string.ok);
            PermissionDialogs.showRationaleDialog(context, permissionHelper, title, message, positive);
        }).onPermanentlyDenied((helper, permissionsDenied, showCustomRationale) ->
        {
            // A permanent denial shows the retry dialog only when the helper reports a custom
            // rationale; otherwise nothing is shown and neither listener method runs.
            if (showCustomRationale)
            {
                PermissionDialogs.showDeniedDialog(context,
                        context.getString(R.string.please_allow_location_access),
                        context.getString(R.string.gpsose_requires_the_allow_location_access_to_function),
                        context.getString(R.string.retry),
                        context.getString(R.string.cancel));
            }
        }).request();
    }
}
