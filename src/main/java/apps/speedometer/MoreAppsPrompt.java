/*
 * Decides when to show a promotional dialog for related apps, and builds that dialog.
 * maybePromptMoreApps keeps a call counter in the default shared preferences. When the count
 * reaches 1 or 5, it hands off to showPromoDialog. That method first checks dynamic colour support
 * and the installed packages, and may return without showing anything. The dialog has two
 * variants: one animated icon with developer text, or three icons with promo text. Its install
 * button opens a store intent built from the first entry of sisterAppPackages.
 */
package apps.speedometer;

import app.flow.AnalyticsLogger;
import app.util.NetworkUtil;
import app.util.StoreIntents;
import app.util.StoreIntents.StoreTarget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.concurrent.ThreadLocalRandom;

@SuppressLint("ObsoleteSdkInt")
final class MoreAppsPrompt {
    private static final int[] promptCounts = new int[]{1, 5, 50}; // launch counts: first prompt, second prompt, counter reset

    /**
     * Index 0 is the package that the install button targets and that the developer variant checks
     * for. hasSisterAppInstalled skips whichever entry equals the running app's own package.
     */
    private static final String[] sisterAppPackages = new String[]{"apps.r.calculator", "apps.r.compass", "apps.r.speedometer", "apps.r.barometer"};
    /**
     * showPromoDialog uses index 0 as the centre icon for the developer variant and index 2
     * otherwise; indexes 1 and 3 are the side icons.
     */
    private static final int[] iconResIds = new int[]{R.drawable.ic_graphic_equalizer_24dp, R.drawable.ic_explore_24dp, R.drawable.ic_speed_24dp, R.drawable.ic_timeline_24dp};

    static void maybePromptMoreApps(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored value defaults to -1, so the first call yields 0, and each later count is one
        // more than the last saved value.
        final int numStarts = prefs.getInt("show_more_apps", -1) + 1;
        // When offline at a prompting count, nothing is saved, so the next call retries the same
        // count. For example, offline at count 1 keeps the stored 0.
        if (NetworkUtil.hasInternetConnection(activity) || numStarts != promptCounts[0] && numStarts != promptCounts[1]) {
            if (numStarts == promptCounts[0]) {
                showPromoDialog(activity, false, false);
            } else if (numStarts == promptCounts[1]) {
                showPromoDialog(activity, true, false);
            }
            // The counter wraps: at 50 the stored value becomes -1, so the next call starts at 0
            // and the prompts recur at 1 and 5. The count advances even when showPromoDialog
            // returns without showing.
            prefs.edit().putInt("show_more_apps", numStarts < promptCounts[2] ? numStarts : -1).apply();
        }
    }

    /**
     * Returns true at the first listed package, other than this app's own, that the package
     * manager finds, and false if none is found.
     */
    static boolean hasSisterAppInstalled(Context context) {
        for (final String app : sisterAppPackages) {
            if (!app.equals(context.getPackageName()) && isPackageInstalled(context, app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * maps to false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
        return true;
    }

    /**
     * moreFromDev picks the variant: true shows developer text with one icon, false shows promo
     * text with three icons. Callers passing fromClick skip the suppression checks and get a
     * random variant.
     */
    static void showPromoDialog(final Activity activity, boolean moreFromDev, boolean fromClick) {
        if (fromClick) {
            // The developer text appears only when the first listed package is absent and a coin
            // flip comes up true; otherwise the promo text is used.
            moreFromDev = !isPackageInstalled(activity, sisterAppPackages[0]) && ThreadLocalRandom.current().nextBoolean();
        } else {
            // Automatic prompts are suppressed on devices with dynamic colour support, when the
            // developer variant's target is already installed, or when the promo variant finds any
            // other sister app.
            if (ThemeColors.isDynamicColorSupported()
                    || moreFromDev && isPackageInstalled(activity, sisterAppPackages[0])
                    || !moreFromDev && hasSisterAppInstalled(activity)) {
                return;
            }
        }

        // Inflated without a parent because setView attaches it to the dialog.
        final View v = activity.getLayoutInflater().inflate(R.layout.promo_dialog_layout, null);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(v);
        final Dialog dialog = dialogBuilder.create();
        dialog.getWindow().setGravity(Gravity.CENTER);
        final String description;
        if (moreFromDev) {
            description = String.format(activity.getString(R.string.new_app_desc), activity.getString(R.string.developer));
        } else {
            description = activity.getString(R.string.promo_desc);
        }
        ((TextView) v.findViewById(R.id.description)).setText(description);

        final ImageView icon1 = v.findViewById(R.id.icon1);
        final ImageView icon2 = v.findViewById(R.id.icon2);
        final ImageView icon3 = v.findViewById(R.id.icon3);
        // INVISIBLE rather than GONE keeps the side containers' space, so the centre icon stays in
        // the middle of the row.
        final int visibility = moreFromDev ? View.INVISIBLE : View.VISIBLE;
        ((ViewGroup) icon1.getParent()).setVisibility(visibility);
        ((ViewGroup) icon3.getParent()).setVisibility(visibility);
        // In both variants the centre icon's container then grows to 1.2 times its size over one
        // second.
        icon2.setImageDrawable(ContextCompat.getDrawable(activity, moreFromDev ? iconResIds[0] : iconResIds[2]));
        ((ViewGroup) icon2.getParent()).animate().scaleX(1.2f).scaleY(1.2f).setDuration(1000).start();
        if (!moreFromDev) {
            icon1.setImageDrawable(ContextCompat.getDrawable(activity, iconResIds[1]));
            icon3.setImageDrawable(ContextCompat.getDrawable(activity, iconResIds[3]));

            // Widths are 0 until the layout is measured, so the side icons slide out from a
            // one-shot pre-draw listener that computes the shift then.
            final View v2 = v.findViewById(R.id.icons_layout);
            v2.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removing a listener from an observer that is no longer alive throws
                            // IllegalStateException, hence this check.
                            if (v2.getViewTreeObserver().isAlive()) {
                                v2.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            // For example, a 96 px centre icon in a 600 px row gives min(48, 60) =
                            // 48 px of movement in each direction.
                            final float shift = Math.min(icon2.getWidth() / 2f, v2.getWidth() / 10f);
                            ((ViewGroup) icon1.getParent()).animate().translationX(-shift).setDuration(1000).start();
                            ((ViewGroup) icon3.getParent()).animate().translationX(shift).setDuration(1000).start();
                            // Returning true lets the current frame draw.
                            return true;
                        }
                    });
        }
        v.findViewById(R.id.title).animate().alpha(1f).setDuration(500).start();

        // moreFromDev is reassigned above, so the lambda needs this effectively final copy.
        final boolean fromDev = moreFromDev;
        v.findViewById(R.id.install_button).setOnClickListener(
                view -> {
                    AnalyticsLogger.logInstallClick();
                    // The developer variant opens StoreTarget.STORE_APP and the promo variant
                    // opens STORE_DEV, both with the first listed package.
                    activity.startActivity(StoreIntents.buildStoreIntent(activity, fromDev ? StoreTarget.STORE_APP : StoreTarget.STORE_DEV, sisterAppPackages[0]));
                    dialog.dismiss();
                });
        v.findViewById(R.id.dismiss_button).setOnClickListener(
                view -> dialog.dismiss());

        dialog.show();
    }
}
