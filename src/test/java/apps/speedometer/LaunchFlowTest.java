/*
 * Drives the main screen under Robolectric through its launch: the location permission request
 * with its rationale, snackbar and app-settings paths, the launch counter behind the more-apps
 * dialogs, and the share, settings, remove-ads and help menu items. Helpers grant or deny the two
 * location permissions, set the rationale answer and install a sister package on the shadow
 * package manager, while the default shared preferences carry the "show_more_apps" counter between
 * the activity and the assertions. Each test keeps its controller so the shared close step can
 * tear the screen down afterwards.
 */
package apps.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.TextView;

import com.zipoapps.premiumhelper.PremiumHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start-up callback, the permission flow, the more-apps prompt and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    /**
     * Fine before coarse, the order the activity requests them in; the request assertion compares
     * the arrays in this order.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static SharedPreferences prefs() {
        return MainScreenTest.prefs();
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }

    /**
     * Sets the same rationale answer for both permissions.
     */
    private static void rationale(boolean show) {
        for (String permission : LOCATION) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
        }
    }

    /**
     * Registering the package on the shadow package manager makes the app see it as installed.
     */
    private static void installSisterApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("apps.r.compass");
    }

    private ActivityController<SpeedometerActivity> controller;

    /**
     * Idling after setup runs work the activity posted, such as the permission request or the
     * rationale dialog, before the test looks.
     */
    private SpeedometerActivity launch() {
        controller = Robolectric.buildActivity(SpeedometerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @After
    public void closeTheScreen() {
        MainScreenTest.close(controller);
    }

    /**
     * Answers the last recorded request as the system would, denying both permissions, then idles
     * so the reaction shows.
     */
    private static void deny(SpeedometerActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialogs use a custom layout, so their text is read from its description view rather than
     * from a dialog message.
     */
    private static String description(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.description)).getText().toString();
    }

    /**
     * The counter reads 0 after the first setup; pausing, resuming and recreating leave it at 0,
     * so the start-up callback does not run again.
     */
    @Test
    public void theStartUpCallbackComesOncePerLaunchAndCountsTheLaunch() {
        grant();
        controller = Robolectric.buildActivity(SpeedometerActivity.class).setup();
        assertEquals(0, prefs().getInt("show_more_apps", -1));
        controller.pause().resume();
        controller.recreate();
        assertEquals(0, prefs().getInt("show_more_apps", -1));
    }

    @Test
    public void withoutPermissionLocationIsAskedForAndADenialShowsTheSnackbar() {
        SpeedometerActivity activity = launch();
        assertEquals(java.util.Arrays.asList(LOCATION),
                java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // With a rationale still due when the denial arrives, the activity shows the denied
        // snackbar and leaves the launch counter unwritten.
        rationale(true);
        deny(activity);
        assertEquals(activity.getString(R.string.msg_location_permission_denied), MainScreenTest.snackbar(activity));
        assertFalse(prefs().contains("show_more_apps"));
    }

    @Test
    public void theRationaleDialogResumesTheRequestAndADenialAfterItShowsNothingMore() {
        rationale(true);
        SpeedometerActivity activity = launch();
        // When a rationale is due before asking, the dialog comes first and no request is made
        // until its positive button is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.please_allow_location_access), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        rationale(false);
        deny(activity);
        // A denial right after the rationale dialog brings neither a new dialog nor the denied
        // snackbar.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertNotEquals(activity.getString(R.string.msg_location_permission_denied), MainScreenTest.snackbar(activity));
    }

    @Test
    public void aPermanentDenialOffersTheAppSettings() {
        SpeedometerActivity activity = launch();
        // No rationale before or after the denial counts as a permanent denial, which brings up
        // the dialog leading to the system settings.
        deny(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gpsose_requires_the_allow_location_access_to_function), shadowOf(dialog).getMessage().toString());
        shadowOf(activity).getNextStartedActivity();  // the permission request
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent opens this package's details page through a package URI.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
    }

    @Test
    public void theLaunchCounterPromptsAtItsCountsAndResets() {
        grant();
        MainScreenTest.online();
        SpeedometerActivity activity = launch();

        // At 0 the promo dialog shows and the counter moves to 1.
        prefs().edit().putInt("show_more_apps", 0).apply();
        MoreAppsPrompt.maybePromptMoreApps(activity);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.promo_desc), description(first));
        assertEquals(1, prefs().getInt("show_more_apps", 0));

        // At 4 the new-app dialog shows, with the developer name formatted into its text.
        prefs().edit().putInt("show_more_apps", 4).apply();
        MoreAppsPrompt.maybePromptMoreApps(activity);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(activity.getString(R.string.new_app_desc), activity.getString(R.string.developer)), description(second));

        // At 49 the counter is reset to -1 and no further dialog appears.
        prefs().edit().putInt("show_more_apps", 49).apply();
        MoreAppsPrompt.maybePromptMoreApps(activity);
        assertEquals(-1, prefs().getInt("show_more_apps", 0));
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlinePremiumOrASisterAppHoldTheAutomaticPromptBack() {
        grant();
        SpeedometerActivity activity = launch();
        prefs().edit().putInt("show_more_apps", 0).apply();
        // Offline the counter does not move.
        MoreAppsPrompt.maybePromptMoreApps(activity);
        assertEquals(0, prefs().getInt("show_more_apps", 0));

        MainScreenTest.online();
        PremiumHelper.O().setPurchased(true);
        // With premium bought the counter still advances.
        MoreAppsPrompt.maybePromptMoreApps(activity);
        assertEquals(1, prefs().getInt("show_more_apps", 0));
        PremiumHelper.O().setPurchased(false);

        installSisterApp();
        prefs().edit().putInt("show_more_apps", 0).apply();
        // A null latest dialog proves that none of the three calls in this test showed one.
        MoreAppsPrompt.maybePromptMoreApps(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void thePromoDialogInstallOpensTheStoreAndDismissCloses() {
        grant();
        SpeedometerActivity activity = launch();
        MoreAppsPrompt.showPromoDialog(activity, true, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Install opens the Play listing of the promoted app and dismisses the dialog.
        dialog.findViewById(R.id.install_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=apps.r.calculator", store.getDataString());
        assertFalse(dialog.isShowing());

        MoreAppsPrompt.showPromoDialog(activity, false, false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismiss closes the dialog without starting anything.
        dialog.findViewById(R.id.dismiss_button).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheSpeedAndTheSecondUnitWhenItDiffers() throws Exception {
        grant();
        prefs().edit().putString("unit_of_speed1", "1").putString("unit_of_speed2", "4").apply();
        SpeedometerActivity activity = launch();
        // 10 m/s is 36 km/h in the first unit and 10 m/s in the second, which the share text puts
        // on two lines.
        MainScreenTest.send(activity, MainScreenTest.fix(0, 10f));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("36 km/h\n10 m/s", share.getStringExtra(Intent.EXTRA_TEXT));

        // The new second unit is read at share time without relaunching, and equal units give a
        // single line.
        prefs().edit().putString("unit_of_speed2", "1").apply();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("36 km/h", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsRemoveAdsAndHelpDoTheirPartsAndHideWhenTheyHaveNone() {
        SpeedometerActivity activity = launch();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // By default both the remove-ads and help items are visible.
        assertTrue(menu.findItem(R.id.remove_ads).isVisible());
        assertTrue(menu.findItem(R.id.help).isVisible());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.remove_ads));
        // This build cannot purchase, so remove-ads ends in a toast.
        assertEquals("No purchase can be made in this build", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(menu.findItem(R.id.help));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With premium bought and the sister app installed, both items hide on the next menu
        // preparation.
        PremiumHelper.O().setPurchased(true);
        installSisterApp();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.remove_ads).isVisible());
        assertFalse(menu.findItem(R.id.help).isVisible());
    }
}
