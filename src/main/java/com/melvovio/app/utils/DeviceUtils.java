package com.melvovio.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Facts about the device that startup depends on.
 */
public class DeviceUtils {

    /**
     * How long the app's data counts as fresh after an update.
     */
    public static final long UPDATE_INTERVAL_MS = 60 * 60 * 1000;

    /**
     * A tablet: the smallest screen side is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        // The value is in dp, so for example a 7-inch device can count as a tablet in either
        // orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The device has a network connection.
     */
    public static boolean isConnected(Context context) {
        // getActiveNetworkInfo() returns null when there is no active network.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The data should be fetched again: the device is online and the last update (setting
     * "lastupdate", epoch ms) is missing or older than {@link #UPDATE_INTERVAL_MS}.
     */
    public static boolean needsUpdate(Context context) {
        // Offline, the data never counts as stale, so the cached data is used.
        if (!isConnected(context)) {
            return false;
        }
        // A missing setting reads as "0", so the data is stale whenever the device is online. A
        // non-numeric value throws NumberFormatException.
        long lastUpdate = Long.parseLong(DeviceInfo.getSetting(context, "lastupdate", "0"));
        // Example: an update 3,600,001 ms ago is stale; one exactly 3,600,000 ms ago is not.
        return System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL_MS;
    }
}
