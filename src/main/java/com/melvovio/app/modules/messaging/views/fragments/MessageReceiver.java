package com.melvovio.app.modules.messaging.views.fragments;

/**
 * A screen that shows the app's messages itself instead of a toast.
 */
public interface MessageReceiver {

    /**
     * Called in place of a toast; data is whatever the sender attached.
     */
    void onMessage(String message, Object data);
}
