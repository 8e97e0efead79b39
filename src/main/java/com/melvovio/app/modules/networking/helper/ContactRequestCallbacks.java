package com.melvovio.app.modules.networking.helper;

import com.melvovio.app.utils.DataRow;

/**
 * The contact requests screen, as its view model sees it: the cards to answer and the messages to
 * show. Messages are localization keys.
 */
public interface ContactRequestCallbacks {

    void declineContact(DataRow contact);

    void acceptContact(DataRow contact);

    /** A message in a dialog; with closeOnOk its button closes the screen. */
    void showMessage(String msgLocalization, boolean closeOnOk);

    /**
     * A message that leaves the screen open. The view model uses it when an answer to a request
     * fails.
     */
    void showToast(String msgLocalization);
}
