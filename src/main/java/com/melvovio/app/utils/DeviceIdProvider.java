package com.melvovio.app.utils;

import android.content.Context;

/**
 * The device id under the name push handling and the notes use; it is {@link DeviceInfo}'s.
 */
public class DeviceIdProvider {

    public static String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }
}
