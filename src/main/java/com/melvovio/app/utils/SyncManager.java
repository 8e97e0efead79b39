package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.TCApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes made on the device that the backend has still to take: kept in the "syncqueue"
 * table and sent, oldest first, to "sync/changes" after each new one. A change stays queued until
 * the backend has answered it, so one that could not be sent goes with the next.
 */
public class SyncManager {

    public static final SyncManager instance = new SyncManager();

    /**
     * Queues the change (for example "addpersprog" of item id in table "persprog") and sends the queue.
     */
    public void enqueue(String action, String table, String id) {
        ContentValues change = new ContentValues();
        change.put("action", action);
        change.put("tablename", table);
        change.put("itemid", id);
        AnalyticsTracker.Db.insert("syncqueue", change);
        // Posting does network work, so it runs off the caller's thread; send's lock lets only one
        // thread at a time drain the queue.
        new Thread(this::send).start();
    }

    /**
     * Synchronized: two concurrent runs would post the same rows twice.
     */
    private synchronized void send() {
        Context context = TCApplication.getInstance();
        // Ordered by rowid, so the backend receives changes in the order they were made.
        for (DataRow change : AnalyticsTracker.Db.queryList("SELECT rowid, * FROM syncqueue ORDER BY rowid")) {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("appid", AppLogger.appId));
            // The event and user are read when sending, not when the change was queued.
            params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
            params.add(new BasicNameValuePair("userid", DeviceIdProvider.getUserId(context)));
            params.add(new BasicNameValuePair("action", change.getString("action")));
            params.add(new BasicNameValuePair("table", change.getString("tablename")));
            params.add(new BasicNameValuePair("id", change.getString("itemid")));
            if (ImageUploader.post("sync/changes", params, context) == null) {
                // A failed post ends the run and leaves this change and all later ones queued for
                // the next send.
                return;
            }
            AnalyticsTracker.Db.delete("syncqueue", "rowid", change.getString("rowid"));
        }
    }
}
