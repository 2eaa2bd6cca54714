/*
 * Static network checks through the system ConnectivityManager, which is looked up on each call
 * from the context that setContext stores once.
 */
package com.lorrerel.jimi_hendrix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, read from the application context that AudioCacheService hands over in onCreate.
 */
public final class ConnectivityHelper
{
    /**
     * Volatile because it is set on one thread and read from any; it must be set before isOnline
     * or isNetworkAllowed, which dereference it.
     */
    private static volatile Context context;

    private ConnectivityHelper()
    {
    }

    static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    /** True when the active network is connected. */
    static boolean isOnline()
    {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return info != null && info.isConnected();
    }

    /** True when online on a network that is not metered. */
    static boolean isNetworkAllowed()
    {
        return isOnline() && !getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager()
    {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
