/*
 * Static helpers that route app calls to the PremiumHelper library, each fetching the library
 * object through PremiumHelper.O() and forwarding one call to it. The two store URLs are read from
 * its settings under fixed keys with built-in defaults, then kept in static fields so later calls
 * skip the settings lookup. initialize sets the library up from an Application and a configuration
 * built here.
 */
package app.flow;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.premiumhelper.PremiumHelper;
import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

import settings.Settings;

import timber.log.Timber;

public class AnalyticsLogger
{
    /**
     * Null until getStoreAppUrl first runs; nothing in this class clears it, so a later change to
     * the setting is not picked up.
     */
    private static String storeAppUrlCache;

    private static String storeDevUrlCache;


    private static Settings getSettings()
    {
        final PremiumHelper premiumHelper =
                PremiumHelper.O();
        return premiumHelper.L();
    }

    public static String getStoreAppUrl()
    {
        if (storeAppUrlCache == null)
        {
            final Settings settings = getSettings();
            // The default is a prefix with no id; StoreIntents appends the app id to whatever
            // string this returns.
            storeAppUrlCache = settings.getString("google_play_app_url", "https://play.google.com/store/apps/details?id=");
        }
        return storeAppUrlCache;
    }

    public static String getStoreDevUrl()
    {
        if (storeDevUrlCache == null)
        {
            final Settings settings = getSettings();
            // Unlike the app URL, this is a full page URL that callers use without appending
            // anything.
            storeDevUrlCache = settings.getString("google_play_dev_url", "https://play.google.com/store/apps/dev?id=1234567890123456789");
        }
        return storeDevUrlCache;
    }

    public static boolean isPremium()
    {
        final PremiumHelper premiumHelper =
                PremiumHelper.O();
        return premiumHelper.a0();
    }

    public static void resetState()
    {
        final PremiumHelper premiumHelper =
                PremiumHelper.O();
        premiumHelper.c0();
    }

    public static void initialize(final Application application)
    {
        final PremiumHelperConfiguration configuration =
                new PremiumHelperConfiguration.Builder(application, false)
                        .b(false)
                        .a();
        PremiumHelper.F.b(application, configuration);
    }

    public static void onHappyMoment(final AppCompatActivity activity, final int happyMomentGoal)
    {
        Timber.d("onHappyMoment: Activity=%s", activity.getClass().getSimpleName());
        final PremiumHelper premiumHelper =
                PremiumHelper.O();
        premiumHelper.q0(activity, -1, happyMomentGoal);
    }

    public static void requestReview(final Context context)
    {
        final PremiumHelper premiumHelper =
                PremiumHelper.O();
        premiumHelper.X().a(context);
    }

    public static void showPaywall(final Activity activity, final String sharedEntryTag)
    {
        final PremiumHelper premiumHelper =
                PremiumHelper.O();
        premiumHelper.A0(activity, sharedEntryTag);
    }

    public static void logInstallClick()
    {
        final PremiumHelper premiumHelper =
                PremiumHelper.O();
        premiumHelper.logEvent("install_click");
    }
}
