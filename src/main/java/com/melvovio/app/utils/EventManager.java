package com.melvovio.app.utils;

import android.content.Context;

/**
 * The event the user is in. Its id is kept in the "eventid" setting; it is also the event's
 * messaging channel.
 */
public class EventManager {

    private static final EventManager instance = new EventManager();

    private String eventId;

    public static EventManager getInstance() {
        return instance;
    }

    public void selectEvent(Context context, String eventId) {
        // The id is kept in memory and in the settings, so it is still there after a restart.
        this.eventId = eventId;
        DeviceInfo.putSetting(context, "eventid", eventId);
    }

    /**
     * Selects the event when none is selected yet.
     */
    public void registerEvent(Context context, String eventId) {
        // getEventId also reads the stored setting, so an id saved earlier counts as selected.
        if (StringUtils.isEmpty(getEventId())) {
            selectEvent(context, eventId);
        }
    }

    public String getEventId() {
        // The id is loaded from the settings once; before the application instance exists the
        // result is "", and the next call tries again.
        if (eventId == null && com.melvovio.app.TCApplication.getInstance() != null) {
            eventId = DeviceInfo.getSetting(com.melvovio.app.TCApplication.getInstance(), "eventid");
        }
        // The result is never null.
        return eventId == null ? "" : eventId;
    }

    public String getCurrentChannel() {
        return getEventId();
    }

    /**
     * The current event's default language, else "en".
     */
    public String getDefaultLanguage() {
        // A missing event row is an empty DataRow, which gives "en".
        return AnalyticsTracker.Db.queryRow("events", "id", getEventId()).getString("defaultlanguage", "en");
    }
}
