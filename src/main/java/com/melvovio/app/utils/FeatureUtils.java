package com.melvovio.app.utils;

import java.util.List;

/**
 * The event's feature settings (table "featuresettings": eventid, key, value), such as the
 * launchers a chat message can attach from.
 */
public class FeatureUtils {

    /**
     * These keys name the six launcher slots of the chat.
     */
    public static final String LAUNCHER_KEY_1 = "chat_launcher_1";
    public static final String LAUNCHER_KEY_2 = "chat_launcher_2";
    public static final String LAUNCHER_KEY_3 = "chat_launcher_3";
    public static final String LAUNCHER_KEY_4 = "chat_launcher_4";
    public static final String LAUNCHER_KEY_5 = "chat_launcher_5";
    public static final String LAUNCHER_KEY_6 = "chat_launcher_6";

    /**
     * The id of the launcher set under the key for the event, or "" when none is set.
     */
    public static String getLauncherId(String key, String eventId) {
        // The arguments bind in order: eventId, then key.
        List<DataRow> rows = AnalyticsTracker.Db.queryList("SELECT value FROM featuresettings WHERE eventid = ? AND key = ?", eventId, key);
        // Only the first row counts; a null value gives "".
        return rows.isEmpty() ? "" : rows.get(0).getString("value");
    }
}
