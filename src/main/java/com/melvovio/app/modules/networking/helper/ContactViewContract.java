package com.melvovio.app.modules.networking.helper;

import android.content.ContentProviderOperation;

import androidx.lifecycle.MutableLiveData;

import com.melvovio.app.utils.DataRow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What ContactRepository reports to: the contact lists and their count, event codes (Strings, or a
 * ServiceResponse carrying the row), and the batch that writes a contact to the contact book.
 */
public interface ContactViewContract {

    void onContactsCleared();

    void onFileSaved(File file);

    /**
     * The data rows refer back to the batch's first insert, so the batch must be applied whole and
     * in its order.
     */
    void applyContactOperations(ArrayList<ContentProviderOperation> providerOperation);

    /**
     * Set together with the list on every publish, to the number of rows in it.
     */
    MutableLiveData<Integer> getContactCount();

    /** The contacts by status ("accepted", "pending", "sent"). */
    MutableLiveData<Map<String, ArrayList<DataRow>>> getSectionedContacts();

    /** The contacts by the initial of their name. */
    MutableLiveData<Map<String, ArrayList<DataRow>>> getGroupedContacts();

    MutableLiveData<List<DataRow>> getContactListLiveData();

    /**
     * A String for a plain code, a ServiceResponse when the code concerns a row.
     */
    MutableLiveData<Object> getEvents();
}
