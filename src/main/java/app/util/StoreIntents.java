/*
 * Builds a VIEW intent for a store page whose URL comes from AnalyticsLogger. The intent is pinned
 * to the com.android.vending package when an activity there can handle it. Otherwise a fresh
 * unpinned intent with the same URL is returned, so any app that opens such URLs may take it.
 */
package app.util;

import app.flow.AnalyticsLogger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

public class StoreIntents
{
    public enum StoreTarget
    {
        STORE_APP,
        STORE_DEV
    }

    private static String storePackageName()
    {
        return "com.android.vending";
    }

    public static Intent buildStoreIntent(final Context context, final StoreTarget storeTarget, final String appId)
    {
        final Intent result = new Intent(Intent.ACTION_VIEW, Uri.parse(buildStoreUrl(storeTarget, appId)));
        result.setPackage(StoreIntents.storePackageName());
        // A null result means no activity in the pinned package matches this intent.
        final ActivityInfo info = result.resolveActivityInfo(context.getPackageManager(), 0);
        return info != null ? result : new Intent(Intent.ACTION_VIEW, Uri.parse(buildStoreUrl(storeTarget, appId)));
    }

    private static String buildStoreUrl(final StoreTarget storeTarget, final String appId)
    {
        String result = "";
        switch (storeTarget)
        {
            case STORE_APP:
                // Only the app target appends appId; the dev target ignores it.
                result = AnalyticsLogger.getStoreAppUrl() + appId;
                break;

            case STORE_DEV:
                result = AnalyticsLogger.getStoreDevUrl();
                break;
        }

        return result;
    }
}
