package com.melvovio.app.modules.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
}
