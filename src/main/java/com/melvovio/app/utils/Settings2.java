package com.melvovio.app.utils;

import android.content.Context;

/**
 * Ids of the signed-in user, kept in the settings.
 */
public class Settings2 {

    public static class DeviceIdProvider {

        /**
         * The signed-in user's id, else the device id.
         */
        public static String getUserId(Context context) {
            String userId = DeviceInfo.getSetting(context, "userid");
            return StringUtils.isEmpty(userId) ? DeviceInfo.getDeviceId(context) : userId;
        }

        /**
         * The signed-in attendee's id, or null when none signed in.
         */
        public static String getAttendeeId(Context context) {
            String attendeeId = DeviceInfo.getSetting(context, "attendeeid");
            return StringUtils.isEmpty(attendeeId) ? null : attendeeId;
        }
    }
}
