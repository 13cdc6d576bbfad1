/*
 * Stand-in for the premium SDK's banner ads, which no registry serves: no ads are shown.
 */
package placeholder;

import android.app.Activity;
import android.view.ViewGroup;

public class PlaceholderAds
{
    public static void load(final Activity activity, final ViewGroup container, final Object listener)
    {
    }
}
