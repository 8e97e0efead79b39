package com.melvovio.app.modules.networking.helper;

import com.melvovio.app.utils.DataRow;

import java.io.File;
import java.util.List;

/**
 * The contact screen as ContactViewModel drives it. Message arguments are localization keys.
 */
public interface ContactPresenter {

    void onFileSaved(File file);

    /**
     * A message with one button; isSuccess tells a done message from an error.
     */
    void showMessage(String stringKey, boolean isSuccess);

    void showMessage(String stringKey);

    /**
     * showLoading pairs with hideProgress; there is no hideLoading.
     */
    void showLoading();

    void hideProgress();

    void showContacts(String sortKey, List<DataRow> contacts);

    /**
     * Shown when there are no contacts to show: whether the app may write to the contact book.
     */
    void showPermissionState(boolean hasPermission);

    void showContactDeleted(DataRow contact);

    void showRequestCancelled(DataRow contact);
}
