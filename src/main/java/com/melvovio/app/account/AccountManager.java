package com.melvovio.app.account;

import android.content.Context;

import com.melvovio.app.utils.DeviceInfo;

/**
 * The account of the user signed in on this device: the user's and attendee's ids in the settings.
 */
public class AccountManager {

    /**
     * Forgets the previous account after a new sign-in; the next update brings the new one's data.
     */
    public static void clear(Context context) {
        // Both ids are cleared together, so no user id is left paired with an older attendee id.
        DeviceInfo.putSetting(context, "userid", "");
        DeviceInfo.putSetting(context, "attendeeid", "");
    }
}
