/*
 * The connection state is read anew through DeviceUtils on each broadcast, not from the intent's
 * extras, and is only logged.
 */
package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Logger;

/**
 * Logs each change of the network connection.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("Network", DeviceUtils.isConnected(context) ? "connected" : "disconnected");
    }
}
