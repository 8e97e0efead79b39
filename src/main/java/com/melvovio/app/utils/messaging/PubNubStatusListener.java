/*
 * Receives PubNub subscription callbacks: status changes are only logged, and each incoming
 * message becomes a conversationmessage row announced to local receivers. The other event types
 * are ignored. store is static and takes its own read flag, so a message can be saved the same way
 * from elsewhere; the live listener passes "0", unread.
 */
package com.melvovio.app.utils.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Logger;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

/**
 * Stores each chat message that arrives (a JSON object with the conversationmessage columns) and
 * announces it with the local broadcast "TC.PUBNUB.message_received" naming its conversation.
 */
public class PubNubStatusListener extends SubscribeCallback {

    /**
     * Only these keys are copied from the message JSON; any other field is dropped.
     */
    private static final String[] COLUMNS = {"id", "conversationid", "senderid", "messagebody", "imageurl", "messagepayload", "timestamp"};

    /**
     * Needed only to reach the LocalBroadcastManager when a message is stored.
     */
    private final Context context;

    public PubNubStatusListener(Context context) {
        this.context = context;
    }

    @Override
    public void status(PubNub pubnub, PNStatus status) {
        Logger.log("PubNub", "status " + status.getCategory());
    }

    @Override
    public void message(PubNub pubnub, PNMessageResult result) {
        // getAsJsonObject throws when the payload is not a JSON object.
        store(context, result.getMessage().getAsJsonObject(), "0");
    }

    /**
     * Stores the chat message as a conversationmessage row (read as given, not deleted; a message
     * whose id is stored already is not stored again) and announces it.
     */
    public static void store(Context context, JsonObject message, String read) {
        ContentValues values = new ContentValues();
        for (String column : COLUMNS) {
            JsonElement value = message.get(column);
            // Absent keys and JSON nulls are left out of the row; getAsString on a JsonNull would
            // throw.
            if (value != null && !value.isJsonNull()) {
                // Numbers and booleans are stored as their text form.
                values.put(column, value.getAsString());
            }
        }
        values.put("read", read);
        values.put("isdeleted", "0");
        // The broadcast below follows whatever the insert does.
        AnalyticsTracker.Db.insert("conversationmessage", values);
        // The extra is null when the message carried no conversationid.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("TC.PUBNUB.message_received").putExtra("conversationid", values.getAsString("conversationid")));
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
    }

    @Override
    public void signal(PubNub pubnub, PNSignalResult signal) {
    }

    @Override
    public void user(PubNub pubnub, PNUserResult user) {
    }

    @Override
    public void space(PubNub pubnub, PNSpaceResult space) {
    }

    @Override
    public void membership(PubNub pubnub, PNMembershipResult membership) {
    }

    @Override
    public void messageAction(PubNub pubnub, PNMessageActionResult messageAction) {
    }
}
