package com.melvovio.app.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LocalizationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Fetches the app's data from the backend (endpoint "app/update": the app row, its events, the
 * texts and colours, the social tabs, the chat keys, the registrants, the launchers and feature
 * settings, the sessions and the personal settings) into the database, selects the first event
 * when none is selected, and announces the end with the "&lt;package&gt;.update" broadcast: extras
 * "eventid" (also as "eventId") and "startnext" (true when the backend lets the app start; false
 * when the user must sign in first), and the flags "updatingEvent", "activate" and
 * "passwordRecovery" when the backend's answer carries them.
 */
public class UpdateService extends Service {

    /**
     * Each table must be present in the answer as an array. A missing one throws, and the tables
     * before it have already been replaced.
     */
    private static final String[] TABLES = {"app", "events", "localization", "tabs", "messagingsettings", "registrant",
            "launchers", "featuresettings", "sessions", "personalsettings"};

    /** What the backend may ask of the start, handed on when its answer carries it. */
    private static final String[] FLAGS = {"updatingEvent", "activate", "passwordRecovery"};

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        ApiRequest request = new ApiRequest(this, "app/update");
        request.addParam("deviceid", DeviceInfo.getDeviceId(this));
        request.addParam("accesstoken", DeviceInfo.getSetting(this, "accesstoken"));
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                store(json);
                // Setting the package keeps the broadcast inside the app. The event id is read
                // after store, so it is the event store registered.
                Intent done = new Intent(getPackageName() + ".update").setPackage(getPackageName())
                        .putExtra("eventid", EventManager.getInstance().getEventId())
                        .putExtra("eventId", EventManager.getInstance().getEventId())
                        .putExtra("startnext", json.getBoolean("startnext"));
                for (String flag : FLAGS) {
                    // A flag the answer lacks is not put, so receivers see their own default.
                    if (json.has(flag)) {
                        done.putExtra(flag, json.getBoolean(flag));
                    }
                }
                sendBroadcast(done);
                // stopSelf(startId) leaves the service running if a later start has come in.
                stopSelf(startId);
            }

            @Override
            public void onError(String error) {
                AppLogger.logger.log("UpdateService", "update failed: " + error);
                stopSelf(startId);
            }
        });
        request.execute();
        // Once killed, the service is not restarted; the next update needs a new start.
        return START_NOT_STICKY;
    }

    private void store(JSONObject json) throws JSONException {
        for (String table : TABLES) {
            JSONArray rows = json.getJSONArray(table);
            // The whole table is emptied, then refilled from the answer, so it mirrors the
            // backend. Every key of a row must be a column of the table.
            AnalyticsTracker.db.getDatabase().delete(table, null, null);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Every value is stored as a string.
                    values.put(key, row.getString(key));
                }
                AnalyticsTracker.Db.insert(table, values);
            }
        }
        // The texts are reloaded only after the localization table is refilled.
        LocalizationUtils.load();
        JSONArray events = json.getJSONArray("events");
        // The first event listed is registered. With an empty list the current event stays as it
        // was.
        if (events.length() > 0) {
            EventManager.getInstance().registerEvent(this, events.getJSONObject(0).getString("id"));
        }
        DeviceInfo.putSetting(this, "lastupdate", String.valueOf(System.currentTimeMillis()));
    }
}
