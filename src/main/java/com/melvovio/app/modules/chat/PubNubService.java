package com.melvovio.app.modules.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.UserIdentity;
import com.melvovio.app.utils.messaging.PubNubStatusListener;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import java.util.UUID;

/**
 * The chat over PubNub: the event's conversation channels and the messages sent on them. Its news
 * goes out as local broadcasts ("TC.PUBNUB.*").
 */
public class PubNubService {

    /**
     * The id of the conversation on screen, null when none is.
     */
    public static String currentChannel;

    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Makes sure the client of the current event exists and is connected.
     */
    public static void connect(TCActivity activity) {
        PubNub pubNub = TCApplication.getPubNubForChannel(EventManager.getInstance().getEventId());
        if (pubNub != null) {
            pubNub.reconnect();
        }
    }

    public static void sendMessage(TCActivity activity, String conversationId, String body) {
        sendMessage(activity, conversationId, "", body);
    }

    public static void sendImage(TCActivity activity, String conversationId, String path) {
        sendMessage(activity, conversationId, path, "");
    }

    /**
     * Sends a message from this device (its sender id is the device id) to the conversation: it
     * is stored and shown at once as read, as an arriving message is, and published on the
     * conversation's channel with the event's client.
     */
    public static void sendMessage(TCActivity activity, String conversationId, String imagePath, String body) {
        JsonObject message = new JsonObject();
        message.addProperty("id", UUID.randomUUID().toString());
        message.addProperty("conversationid", conversationId);
        message.addProperty("senderid", UserIdentity.deviceIdProvider.getDeviceId(activity));
        message.addProperty("messagebody", body);
        message.addProperty("imageurl", imagePath);
        message.addProperty("messagepayload", "");
        message.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        PubNubStatusListener.store(activity, message, "1");

        PubNub pubNub = TCApplication.getPubNubForChannel(EventManager.getInstance().getEventId());
        if (pubNub == null) {
            Logger.log("PubNub", "no client for event " + EventManager.getInstance().getEventId());
            return;
        }
        String channel = AnalyticsTracker.Db.queryRow("conversation", "id", conversationId).getString("pubnubchannelid");
        pubNub.publish().channel(channel).message(message).async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {
                Logger.log("PubNub", "publish to " + channel + (status.isError() ? " failed: " + status.getCategory() : " done"));
            }
        });
    }
}
