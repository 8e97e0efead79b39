package com.melvovio.app.modules.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.sync.SyncManager;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.PushUtil;
import com.pubnub.api.PubNub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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

    public static void registerReceiver(Context context, String action, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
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
                SyncManager.saveConversations(eventId, json.getJSONArray("conversations"));
                subscribeChannels(context, eventId);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TC.PUBNUB.loading_channels_completed"));
                if (push != null) {
                    PushUtil.handleNotification(context, new Intent(push).putExtra(CHANNELS_LOADED, true));
                }
            }

            @Override
            public void onError(String error) {
                super.onError(error);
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
            new Thread(new Runnable() {
                @Override
                public void run() {
                    subscribeChannels(context, eventId);
                    if (done != null) {
                        new Handler(Looper.getMainLooper()).post(done);
                    }
                }
            }).start();
        }
    }
}
