/*
 * Reports whether the active network advertises internet capability by asking the system
 * ConnectivityManager for that network's capabilities.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkUtil
{
    public static boolean hasInternetConnection(final Context context)
    {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network activeNetwork = manager.getActiveNetwork();
        final NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(activeNetwork);

        // Null capabilities, as when there is no active network, count as offline.
        if (networkCapabilities == null)
        {
            return false;
        }

        // This capability means the network is meant to reach the internet, not that access was
        // validated.
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
