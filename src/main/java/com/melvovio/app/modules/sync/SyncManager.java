/*
 * For each event id in the events table, startSync posts two requests carrying the event and
 * device ids. It merges the listed conversations into the conversation table by id and replaces
 * the event's rows in localization, then calls LocalizationUtils.load once. A null answer skips
 * only its own part. A JSONException ends that event's work, and the loop goes on with the next
 * event. The class-level lock keeps two syncs from interleaving their writes.
 */
package com.melvovio.app.modules.sync;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.ImageUploader;
import com.melvovio.app.utils.LocalizationUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Brings the stored events' data up to date from the backend: their conversations and their texts.
 */
public class SyncManager {

    /**
     * Only these keys are copied from each listed conversation; any other key in the JSON is
     * ignored.
     */
    private static final String[] CONVERSATION_COLUMNS = {"id", "title", "public", "one_on_one_registrant_id",
            "fromorganizer", "pubnubchannelid", "allowreply"};

    /**
     * Syncs every stored event on the calling thread; what a request fails to bring stays as it was.
     */
    public static synchronized void startSync(Context context) {
        for (DataRow event : AnalyticsTracker.Db.queryList("SELECT id FROM events")) {
            String eventId = event.getString("id");
            try {
                JSONObject conversations = fetch(context, "conversation/list", eventId);
                if (conversations != null) {
                    // A missing "conversations" key throws here, so the texts of this event are
                    // not fetched either.
                    saveConversations(eventId, conversations.getJSONArray("conversations"));
                }
                JSONObject texts = fetch(context, "localization/list", eventId);
                if (texts != null) {
                    saveTexts(eventId, texts.getJSONObject("texts"));
                }
            } catch (JSONException e) {
                // Only JSON errors are caught; the loop then moves on to the next event.
                AppLogger.Log.d("SyncManager", "Event " + eventId + ": " + e.getMessage());
            }
        }
        // Runs after the loop even when every request failed.
        LocalizationUtils.load();
    }

    private static JSONObject fetch(Context context, String endpoint, String eventId) throws JSONException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("deviceid", DeviceInfo.getDeviceId(context)));
        String answer = ImageUploader.post(endpoint, params, context);
        // A body that is not a JSON object throws JSONException, which startSync catches per
        // event.
        return answer == null ? null : new JSONObject(answer);
    }

    /**
     * Stores the event's conversations as the backend lists them, by id: a stored one is updated
     * (what only the device keeps, such as muted, stays), a new one is added.
     */
    public static void saveConversations(String eventId, JSONArray conversations) throws JSONException {
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversation = conversations.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (String column : CONVERSATION_COLUMNS) {
                // A key that is absent or JSON null is left out of the values, so an update keeps
                // the stored column as it was.
                if (conversation.has(column) && !conversation.isNull(column)) {
                    // getString turns numbers and booleans into text, e.g. true becomes "true".
                    values.put(column, conversation.getString(column));
                }
            }
            values.put("eventid", eventId);
            String id = values.getAsString("id");
            if (AnalyticsTracker.Db.count("conversation", "id", id) > 0) {
                AnalyticsTracker.Db.update("conversation", values, "id = ?", id);
            } else {
                AnalyticsTracker.Db.insert("conversation", values);
            }
        }
    }

    /**
     * Replaces the event's texts (key to value).
     */
    private static void saveTexts(String eventId, JSONObject texts) throws JSONException {
        // Deleting first drops the keys the backend no longer sends.
        AnalyticsTracker.Db.delete("localization", "eventid", eventId);
        for (Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ContentValues values = new ContentValues();
            values.put("eventid", eventId);
            values.put("key", key);
            values.put("value", texts.getString(key));
            AnalyticsTracker.Db.insert("localization", values);
        }
    }
}
