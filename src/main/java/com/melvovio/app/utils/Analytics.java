package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

/**
 * Records the screens the user opens. The analytics service can't be had here, so the screen is
 * logged and kept in the "lastscreen" setting.
 */
public class Analytics {

    /**
     * The screen's name: module type, screen and, when given, the item id, joined by "/".
     */
    public static String getScreenName(String moduleTypeId, String screen, String id) {
        // For example, "12", "list" and "7" give "12/list/7".
        return StringUtils.join("/", moduleTypeId, screen, id);
    }

    /**
     * Gives the same name as getScreenName.
     */
    public static String createEvent(String moduleTypeId, String screen, String id) {
        return getScreenName(moduleTypeId, screen, id);
    }

    public static String buildEvent(String moduleTypeId, String screen, String id) {
        return getScreenName(moduleTypeId, screen, id);
    }

    public static void trackScreen(Fragment fragment, String screenName) {
        Logger.log("Analytics", screenName);
        // A fragment without a context only gets the log line, not the setting.
        if (fragment.getContext() != null) {
            DeviceInfo.putSetting(fragment.getContext(), "lastscreen", screenName);
        }
    }

    public static void trackView(Fragment fragment, String screenName) {
        trackScreen(fragment, screenName);
    }
}
