package com.melvovio.app.modules.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.sync.SyncManager;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.UserIdentity;
import com.melvovio.app.utils.messaging.PubNubStatusListener;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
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

    /** Marks a push handed back to PushUtil after loading, so that it causes no second load. */
    private static final String CHANNELS_LOADED = "channelsLoaded";

    /**
     * Local broadcasts stay within this app's process.
     */
    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Makes sure the client of the current event exists and is connected.
     */
    public static void connect(TCActivity activity) {
        // The client is looked up by event id; when the current event has none, nothing happens.
        PubNub pubNub = TCApplication.getPubNubForChannel(EventManager.getInstance().getEventId());
        if (pubNub != null) {
            pubNub.reconnect();
        }
    }

    public static void sendMessage(TCActivity activity, String conversationId, String body) {
        // Text messages go with an empty image path, and images with an empty body.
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
        // A random id per message, so the stored copy and the published one share it.
        message.addProperty("id", UUID.randomUUID().toString());
        message.addProperty("conversationid", conversationId);
        message.addProperty("senderid", UserIdentity.deviceIdProvider.getDeviceId(activity));
        message.addProperty("messagebody", body);
        message.addProperty("imageurl", imagePath);
        message.addProperty("messagepayload", "");
        // Milliseconds since the epoch, sent as a string.
        message.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        // Stored before publishing, so the message shows even when there is no client or
        // publishing fails.
        PubNubStatusListener.store(activity, message, "1");

        PubNub pubNub = TCApplication.getPubNubForChannel(EventManager.getInstance().getEventId());
        if (pubNub == null) {
            Logger.log("PubNub", "no client for event " + EventManager.getInstance().getEventId());
            return;
        }
        // The channel is the conversation's pubnubchannelid, not its id.
        String channel = AnalyticsTracker.Db.queryRow("conversation", "id", conversationId).getString("pubnubchannelid");
        pubNub.publish().channel(channel).message(message).async(new PNCallback<PNPublishResult>() {
            @Override
            public void onResponse(PNPublishResult result, PNStatus status) {
                // The publish result is only logged; a failure is neither retried nor shown.
                Logger.log("PubNub", "publish to " + channel + (status.isError() ? " failed: " + status.getCategory() : " done"));
            }
        });
    }

    /**
     * Subscribes the event's chat client to the channels of the event's stored conversations.
     */
    public static void subscribeChannels(Context context, String eventId) {
        List<String> channels = new ArrayList<>();
        for (DataRow conversation : AnalyticsTracker.Db.queryList("SELECT pubnubchannelid FROM conversation WHERE eventid = ?", eventId)) {
            if (conversation.has("pubnubchannelid")) {
                channels.add(conversation.getString("pubnubchannelid"));
            }
        }
        // With nothing to subscribe, the client is not even looked up.
        if (channels.isEmpty()) {
            return;
        }
        PubNub pubNub = TCApplication.getPubNubForChannel(eventId);
        if (pubNub != null) {
            pubNub.subscribe().channels(channels).execute();
        }
    }

    /**
     * Fetches the event's conversations from the backend into the conversation table, subscribes
     * their channels and sends "TC.PUBNUB.loading_channels_completed". The push that named a
     * conversation not stored yet (null when there is none) is then handled again, once.
     */
    public void loadChannels(final Context context, final String eventId, final Intent push) {
        // A push already handed back once stops here, so a conversation that is still missing
        // after loading cannot loop.
        if (push != null && push.getBooleanExtra(CHANNELS_LOADED, false)) {
            AppLogger.Log.d("PubNubService", "The push names a conversation the event does not have");
            return;
        }
        ApiRequest request = new ApiRequest(context, "conversation/list");
        request.addParam("eventid", eventId);
        request.addParam("deviceid", DeviceInfo.getDeviceId(context));
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                super.onSuccess(json);
                // Saved before subscribing, since subscribeChannels reads the channels from the
                // stored rows.
                SyncManager.saveConversations(eventId, json.getJSONArray("conversations"));
                subscribeChannels(context, eventId);
                // Sent after subscribing, so listeners see the stored conversations.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TC.PUBNUB.loading_channels_completed"));
                if (push != null) {
                    // A copy of the push with the marker added; the caller's intent is left
                    // unchanged.
                    PushUtil.handleNotification(context, new Intent(push).putExtra(CHANNELS_LOADED, true));
                }
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                // On failure no broadcast is sent and the push is not handled again.
                AppLogger.Log.d("PubNubService", "Loading channels failed: " + error);
            }
        });
        request.execute();
    }

    /**
     * Subscribes the event's conversation channels off the calling thread, then runs the callback
     * (may be null) on the main thread.
     */
    public static class SubscribeTask {

        private final Context context;
        private final Runnable done;
        private final String eventId;

        public SubscribeTask(Context context, Runnable done, String eventId) {
            this.context = context;
            this.done = done;
            this.eventId = eventId;
        }

        public void execute() {
            // A plain thread, since subscribeChannels queries the database.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    subscribeChannels(context, eventId);
                    if (done != null) {
                        // Posted to the main looper so the callback can touch views.
                        new Handler(Looper.getMainLooper()).post(done);
                    }
                }
            }).start();
        }
    }
}
