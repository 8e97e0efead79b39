package com.melvovio.app.utils;

/**
 * A message for the user, posted on {@link EventBus}.
 */
public class MessageEvent {

    /**
     * Immutable; the message is kept as given, null included.
     */
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
