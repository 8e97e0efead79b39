package com.melvovio.app.utils;

/**
 * The current event under the name the registrant notes use; it is {@link EventManager}'s.
 */
public class Event {

    private static final Event instance = new Event();

    public static Event getInstance() {
        return instance;
    }

    public String getId() {
        // The id is read on every call, so it follows selectEvent.
        return EventManager.getInstance().getEventId();
    }
}
