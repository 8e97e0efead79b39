package com.melvovio.app.modules.networking.helper;

import com.melvovio.app.utils.TCObject;

/**
 * The discover screen as DiscoverViewModel drives it. Message arguments are localization keys.
 */
public interface DiscoverPresenter {

    void showMessage(String message, boolean action);

    void showMessage(String message);

    void onRequestSent(TCObject contact);

    /**
     * A contact whose request went through is reported by the two calls above instead.
     */
    void onRequestAccepted(TCObject contact);

    /**
     * A request to or from the contact failed; its status is unchanged.
     */
    void onRequestFailed(TCObject contact);
}
