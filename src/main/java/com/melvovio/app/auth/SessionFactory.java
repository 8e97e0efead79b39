package com.melvovio.app.auth;

import com.melvovio.app.TCApplication;
import com.melvovio.app.session.model.SessionState;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Database;
import com.melvovio.app.utils.DeviceInfo;

/**
 * Builds the sign-in session from the stored data: the app row's "oidcclientid" and the
 * "accesstoken" setting.
 */
public class SessionFactory {

    /**
     * The session, or null when the app has no sign-in (no client id stored).
     */
    public static SessionState create(AppLogger logger) {
        DataRow app = Database.db.getRow("app", "oidcclientid", logger);
        // No stored client id means the app signs in without an identity provider.
        if (!app.has("oidcclientid")) {
            return null;
        }
        // The token is read from the settings on each call, so a new sign-in shows up here.
        return new SessionState(app.getString("oidcclientid"), DeviceInfo.getSetting(TCApplication.getInstance(), "accesstoken"));
    }
}
