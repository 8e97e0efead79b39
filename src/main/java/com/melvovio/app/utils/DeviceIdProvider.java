package com.melvovio.app.utils;

import android.content.Context;

/**
 * The device id under the name push handling and the notes use; it is {@link DeviceInfo}'s. Also the
 * ids of the signed-in user, kept in the settings.
 */
public class DeviceIdProvider {

    public static String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }

    /**
     * The signed-in user's id, else the device id.
     */
    public static String getUserId(Context context) {
        String userId = DeviceInfo.getSetting(context, "userid");
        // An empty or missing "userid" setting falls back to the device id, so the result is never
        // empty.
        return StringUtils.isEmpty(userId) ? DeviceInfo.getDeviceId(context) : userId;
    }

    /**
     * The signed-in attendee's id, or null when none signed in.
     */
    public static String getAttendeeId(Context context) {
        String attendeeId = DeviceInfo.getSetting(context, "attendeeid");
        // "" is mapped to null, so callers only need to check for null.
        return StringUtils.isEmpty(attendeeId) ? null : attendeeId;
    }
}
