package com.melvovio.app.modules.networking.view.viewmodel;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melvovio.app.modules.networking.helper.ContactRequestCallbacks;
import com.melvovio.app.modules.sync.data.SyncRepository;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The current event's pending contact requests, loaded from the backend, and the answers to them.
 * Failures reach the attached screen as localized messages.
 */
public class ContactRequestViewModel extends AndroidViewModel {

    private final MutableLiveData<ArrayList<DataRow>> contactRequests = new MutableLiveData<>();
    private final SyncRepository repository;
    /**
     * Null while no screen is attached. Failures are then dropped, not queued.
     */
    private ContactRequestCallbacks callbacks;

    public ContactRequestViewModel(@NonNull Application application) {
        super(application);
        repository = new SyncRepository(application);
    }

    public void attach(LifecycleOwner owner, ContactRequestCallbacks callbacks) {
        // Replaces any earlier screen. Only the latest one gets failures.
        this.callbacks = callbacks;
    }

    public void detach() {
        callbacks = null;
    }

    public LiveData<ArrayList<DataRow>> getContactRequests() {
        return contactRequests;
    }

    /** Each request is a row: its "id", the sender's "registrantid" and profile columns. */
    public void loadContactRequests() {
        send("contactrequest/list", null, new ApiRequest.ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                JSONArray requests = json.getJSONArray("requests");
                ArrayList<DataRow> rows = new ArrayList<>();
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.getJSONObject(i);
                    DataRow row = new DataRow();
                    for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Every value is stored as text, numbers included. A JSON null stays null
                        // instead of becoming the text "null".
                        row.values.put(key, request.isNull(key) ? null : request.getString(key));
                    }
                    rows.add(row);
                }
                contactRequests.setValue(rows);
            }

            @Override
            public void onError(String error) {
                Logger.log("ContactRequestViewModel", error);
                // The null request marks a failed load, so the message shows in a dialog that
                // closes the screen.
                fail("general_alert_message_something_wrong", null);
            }
        });
    }

    public void acceptRequest(DataRow request) {
        answer("contactrequest/accept", request);
    }

    public void declineRequest(DataRow request) {
        answer("contactrequest/deny", request);
    }

    private void answer(String endpoint, final DataRow request) {
        // Only failures are reported here. contactRequests is left as it was.
        send(endpoint, request, new ApiRequest.ApiCallback() {
            @Override
            public void onError(String error) {
                Logger.log("ContactRequestViewModel", error);
                fail("general_alert_message_something_wrong", request);
            }
        });
    }

    /** Sends the request (an answer to the given request, else the list), or fails when there is no network. */
    private void send(String endpoint, final DataRow request, ApiRequest.ApiCallback callback) {
        if (!repository.hasNetwork()) {
            // Like a failed request, on the main thread after the caller (the screen attaches after it loads).
            new Handler(Looper.getMainLooper()).post(() -> fail("general_alert_message_please_check_your_connection", request));
            return;
        }
        ApiRequest apiRequest = new ApiRequest(getApplication(), endpoint);
        apiRequest.addParam("eventid", EventManager.getInstance().getEventId());
        apiRequest.addParam("deviceid", DeviceInfo.getDeviceId(getApplication()));
        if (request != null) {
            // An answer names both the request and its sender.
            apiRequest.addParam("requestid", request.getString("id"));
            apiRequest.addParam("registrantid", request.getString("registrantid"));
        }
        apiRequest.setCallback(callback);
        apiRequest.execute();
    }

    /** A failed load is shown in a dialog that closes the screen, a failed answer as a toast. */
    private void fail(String message, DataRow request) {
        if (callbacks == null) {
            return;
        }
        if (request == null) {
            callbacks.showMessage(message, true);
        } else {
            callbacks.showToast(message);
        }
    }
}
