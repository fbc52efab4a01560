package com.mivorio.dev619794.app683962;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity, through the application's context.
 */
final class NetworkUtil {

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** A network is connected or connecting. */
    static boolean isNetworkAvailable() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        return network != null && network.isConnectedOrConnecting();
    }

    static boolean isConnected() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Downloads wait for a connection that is not metered. */
    static boolean isDownloadAllowed() {
        return isConnected() && !connectivity().isActiveNetworkMetered();
    }
}
