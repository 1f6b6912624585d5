/*
 * Static helper that reports whether a network is connected, using a context stored once
 * beforehand; setContext must run before isAvailable, which otherwise fails on the null context.
 */
package com.prinemex.kehlani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * The application context, which AudioCacheService hands on once.
     */
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        // Keeping the application context means the static field does not hold on to the activity
        // or service passed in.
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * Whether the device has a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No default network gives null, which counts as unavailable.
        return ((networkInfo != null) && networkInfo.isConnected());
    }
}
