/*
 * Stand-in for the premium SDK's runtime-permission requester, which no registry serves: a small working
 * replacement that asks through Android's own permission request (an activity result launcher, so it is
 * made while the activity is created) and calls back granted, denied, rationale or permanently denied.
 */
package permissions;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PermissionHelper
{
    public interface GrantedListener
    {
        void onGranted(List<String> permissionsGranted);
    }

    public interface DeniedListener
    {
        void onDenied(List<String> permissionsGranted, List<String> permissionsDenied);
    }

    public interface RationaleListener
    {
        void onRationale(Runnable resumePermissionsRequest, List<String> permissionsToRequest);
    }

    public interface PermanentlyDeniedListener
    {
        void onPermanentlyDenied(PermissionHelper permissionHelper, List<String> permissionsDenied, boolean showCustomRationale);
    }

    private final ComponentActivity activity;
    private final String[] permissions;
    private final ActivityResultLauncher<String[]> launcher;
    private GrantedListener grantedListener;
    private DeniedListener deniedListener;
    private RationaleListener rationaleListener;
    private PermanentlyDeniedListener permanentlyDeniedListener;
    private boolean rationaleBeforeRequest;

    public PermissionHelper(final ComponentActivity activity, final String[] permissions)
    {
        this.activity = activity;
        this.permissions = permissions;
        launcher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);
    }

    public boolean hasPermissions()
    {
        for (final String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    public PermissionHelper onGranted(final GrantedListener listener)
    {
        grantedListener = listener;
        return this;
    }

    public PermissionHelper onDenied(final DeniedListener listener)
    {
        deniedListener = listener;
        return this;
    }

    public PermissionHelper onRationale(final RationaleListener listener)
    {
        rationaleListener = listener;
        return this;
    }

    public PermissionHelper onPermanentlyDenied(final PermanentlyDeniedListener listener)
    {
        permanentlyDeniedListener = listener;
        return this;
    }

    /**
     * Granted permissions are reported at once. Where Android asks for a rationale, the rationale
     * listener is called and the request waits until it is resumed.
     */
    public void request()
    {
        if (hasPermissions())
        {
            grantedListener.onGranted(Arrays.asList(permissions));
            return;
        }
        rationaleBeforeRequest = needsRationale();
        if (rationaleBeforeRequest)
        {
            rationaleListener.onRationale(this::launch, Arrays.asList(permissions));
        }
        else
        {
            launch();
        }
    }

    void launch()
    {
        launcher.launch(permissions);
    }

    /**
     * A denial after which Android asks for no rationale is permanent: Android will not ask again.
     * The app's own explanation is called for only where the user did not just refuse one.
     */
    private void onResult(final Map<String, Boolean> result)
    {
        final List<String> granted = new ArrayList<>();
        final List<String> denied = new ArrayList<>();
        for (final String permission : permissions)
        {
            (Boolean.TRUE.equals(result.get(permission)) ? granted : denied).add(permission);
        }
        if (denied.isEmpty())
        {
            grantedListener.onGranted(granted);
        }
        else if (needsRationale())
        {
            deniedListener.onDenied(granted, denied);
        }
        else
        {
            permanentlyDeniedListener.onPermanentlyDenied(this, denied, !rationaleBeforeRequest);
        }
    }

    private boolean needsRationale()
    {
        for (final String permission : permissions)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
                return true;
            }
        }
        return false;
    }
}
