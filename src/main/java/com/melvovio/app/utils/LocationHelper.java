package com.melvovio.app.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Gets the device's location once through Android's LocationManager.
 */
public class LocationHelper {

    public interface LocationListener {
        void onLocationReceived(Location location);
    }

    /**
     * Hands the listener the best enabled provider's last known location, else its next one (on the
     * main thread), or null when no provider is enabled. Throws SecurityException without the
     * location permission.
     */
    public void requestLocation(Context context, final LocationListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager.getBestProvider(new Criteria(), true);
        // With true, only an enabled provider is returned, or null when none is enabled.
        Location last = provider == null ? null : manager.getLastKnownLocation(provider);
        // Here the listener is called at once on the caller's thread; with no provider it gets
        // null.
        if (provider == null || last != null) {
            listener.onLocationReceived(last);
            return;
        }
        // No cached fix, so one update is requested and delivered on the main looper. If none ever
        // arrives, the listener is never called.
        manager.requestSingleUpdate(provider, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationReceived(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
