package com.melvovio.app.session;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.DataCleaner;

/**
 * The user's session while the app is in use.
 */
public class SessionManager {

    /**
     * Run every minute of the session: temporary data is cleaned while nothing is pending.
     */
    public void refresh() {
        // A null list and an empty list both mean nothing is pending.
        if (TCActivity.pendingData == null || TCActivity.pendingData.isEmpty()) {
            DataCleaner.clean(TCApplication.getInstance());
        }
    }
}
