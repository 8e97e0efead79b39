/*
 * Sets a text field's hint from the localization store, by key.
 */
package com.melvovio.app.utils;

import android.view.View;
import android.widget.TextView;

/**
 * Puts localized hints on input fields.
 */
public class ViewHints {

    /**
     * A missing key gives an empty hint.
     */
    public static void setHint(View root, int viewId, String locKey) {
        ((TextView) root.findViewById(viewId)).setHint(LocalizationUtils.strings.getString(locKey));
    }
}
