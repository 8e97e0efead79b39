package com.melvovio.app.modules.sync.data;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melvovio.app.modules.networking.helper.ResultCallback;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ImageUploader;
import com.melvovio.app.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The user's networking data and its sync with the backend: the discoverable state and the
 * auto-sync choice (settings), the notes on registrants (table "note", status "100" until
 * uploaded) and the registrants they are about. Uploads run in order on one background thread.
 */
public class SyncRepository {

    /**
     * Callers compare against these constants. Note that the success code also carries the ERROR_
     * prefix.
     */
    public static final String RESULT_SUCCESS = "ERROR_UPDATE_DISCOVERABLE_SUCCESS";
    public static final String RESULT_INTERNET_UNAVAILABLE = "ERROR_UPDATE_DISCOVERABLE_INTERNET_UNAVAILABLE";
    public static final String RESULT_UNKNOWN = "ERROR_UPDATE_DISCOVERABLE_UNKNOWN";

    private static final String STATUS_UPLOADED = "200";
    private static final String STATUS_PENDING = "100";

    /**
     * A single thread runs the work in the order it was submitted, one item at a time. As a daemon
     * it does not keep the process alive.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "SyncRepository");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The count is static, so it spans every SyncRepository instance.
     */
    private static final AtomicInteger pending = new AtomicInteger();

    private final Application application;

    public SyncRepository(Application application) {
        this.application = application;
    }

    /** True while notes wait for their upload. */
    public boolean hasUnsynced() {
        return hasPendingUpload();
    }

    public boolean hasPendingUpload() {
        return AnalyticsTracker.Db.count("note", "status", STATUS_PENDING) > 0;
    }

    /** Whether new data is synced on its own (the "autosync" setting). */
    public boolean isSyncing() {
        // Only "1" means on; a missing or other value means off.
        return "1".equals(DeviceInfo.getSetting(application, "autosync"));
    }

    public void setAutoSync(boolean sync) {
        DeviceInfo.putSetting(application, "autosync", sync ? "1" : "0");
    }

    /** Whether the user is online in networking, i.e. discoverable, as last synced. */
    public boolean isOnline(Context context) {
        return "1".equals(DeviceInfo.getSetting(context, "discoverable"));
    }

    /**
     * Sends the discoverable state to the backend and stores what it answers; the callback gets
     * one of the RESULT_ codes on the main thread. Without a network nothing is sent.
     */
    public void sync(final ResultCallback callback, boolean discoverable) {
        // Without a network the callback is answered at once and no request is built.
        if (!hasNetwork()) {
            callback.onResult(RESULT_INTERNET_UNAVAILABLE);
            return;
        }
        ApiRequest request = new ApiRequest(application, "networking/discoverable");
        request.addParam("eventid", EventManager.getInstance().getEventId());
        request.addParam("deviceid", DeviceInfo.getDeviceId(application));
        request.addParam("discoverable", discoverable ? "1" : "0");
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) {
                // optString gives "" when the key is missing, and isOnline then reads false.
                DeviceInfo.putSetting(application, "discoverable", json.optString("discoverable"));
                callback.onResult(RESULT_SUCCESS);
            }

            @Override
            public void onError(String error) {
                Logger.log("SyncRepository", error);
                callback.onResult(RESULT_UNKNOWN);
            }
        });
        request.execute();
    }

    public boolean hasNetwork() {
        return DeviceUtils.isConnected(application);
    }

    /** Runs the work on the background thread, after the work scheduled before it. */
    public void schedule(final Runnable work) {
        // The count rises before the work is handed over, so hasPendingSync is already true when
        // schedule returns.
        pending.incrementAndGet();
        worker.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                Logger.log("SyncRepository", String.valueOf(e));
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** True while scheduled work has not finished. */
    public boolean hasPendingSync() {
        return pending.get() > 0;
    }

    public void markSynced(String guid) {
        ContentValues values = new ContentValues();
        values.put("status", STATUS_UPLOADED);
        AnalyticsTracker.Db.update("note", values, "guid = ?", guid);
    }

    /** Writes the note with the id, replacing the one stored under it. */
    public void insertRegistrant(String id, String name, String text, String type, String typeId, String deviceId,
                                 String guid, String status) {
        // The old note is deleted first, so there is at most one note per id.
        AnalyticsTracker.Db.delete("note", "id", id);
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("text", text);
        values.put("type", type);
        values.put("typeid", typeId);
        values.put("deviceid", deviceId);
        values.put("guid", guid);
        values.put("status", status);
        AnalyticsTracker.Db.insert("note", values);
    }

    /** Uploads the note on the calling thread; once the backend has it, it is marked synced. */
    public void saveRecord(String id, String name, String text, String type, String typeId, String deviceId,
                           String guid, String status) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("text", text));
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("typeid", typeId));
        params.add(new BasicNameValuePair("deviceid", deviceId));
        params.add(new BasicNameValuePair("guid", guid));
        params.add(new BasicNameValuePair("status", status));
        // Any non-null answer counts as stored. A null answer leaves the note at status "100", so
        // it stays pending.
        if (ImageUploader.post("note/save", params, application) != null) {
            // Every note with this guid is marked as uploaded.
            markSynced(guid);
        }
    }

    /** The note on the registrant (with the guid, when one is given), or an empty row. */
    public LiveData<DataRow> getNote(String typeId, String guid) {
        // Without a guid, the first note stored for the registrant is returned.
        if (guid == null) {
            return new MutableLiveData<>(AnalyticsTracker.Db.queryRow("note", "typeid", typeId));
        }
        List<DataRow> rows = AnalyticsTracker.Db.queryList("SELECT * FROM note WHERE typeid = ? AND guid = ? LIMIT 1", typeId, guid);
        return new MutableLiveData<>(rows.isEmpty() ? new DataRow() : rows.get(0));
    }

    /** The note on the registrant, or null. */
    public DataRow findNote(String typeId) {
        DataRow note = AnalyticsTracker.Db.queryRow("note", "typeid", typeId);
        // An empty row becomes null here, unlike in getNote.
        return note.values.isEmpty() ? null : note;
    }

    public LiveData<DataRow> getRegistrant(String eventId, String id) {
        // The LiveData holds a one-time snapshot and does not follow later changes to the table.
        return new MutableLiveData<>(queryRegistrant(eventId, id));
    }

    /** The event's registrant, or an empty row. */
    public DataRow queryRegistrant(String eventId, String id) {
        List<DataRow> rows = AnalyticsTracker.Db.queryList("SELECT * FROM registrant WHERE eventid = ? AND id = ? LIMIT 1", eventId, id);
        return rows.isEmpty() ? new DataRow() : rows.get(0);
    }

    public DataRow findRegistrant(String eventId, String id) {
        return queryRegistrant(eventId, id);
    }
}
