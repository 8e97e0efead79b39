/*
 * Turns a tap on a contact-request notification's button into a backend call. The intent's action
 * picks the accept or deny endpoint, and the notification is cleared. The request's ids then go to
 * the backend, while goAsync keeps the broadcast open until the answer arrives.
 */
package com.melvovio.app.modules.networking.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.Notifications;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Accept and Deny buttons of a contact-request notification ("acceptContactRequest",
 * "denyContactRequest"): clears the notification and answers the request at the backend.
 */
public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String endpoint;
        // Any other action returns before touching the notification or the network.
        if ("acceptContactRequest".equals(intent.getAction())) {
            endpoint = "contactrequest/accept";
        } else if ("denyContactRequest".equals(intent.getAction())) {
            endpoint = "contactrequest/deny";
        } else {
            return;
        }
        // The notification id travels as a string extra and is parsed to the int that
        // Notifications.clear takes.
        Notifications.clear(context, Integer.parseInt(intent.getStringExtra("notificationid")));

        ApiRequest request = new ApiRequest(context, endpoint);
        request.addParam("eventid", intent.getStringExtra("eventid"));
        request.addParam("requestid", intent.getStringExtra("requestid"));
        request.addParam("registrantid", intent.getStringExtra("registrantid"));
        request.addParam("deviceid", DeviceInfo.getDeviceId(context));
        // goAsync lets onReceive return while the request is in flight. Each callback below calls
        // finish, so the broadcast is released whether the call succeeds or fails.
        final PendingResult pending = goAsync();
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                super.onSuccess(json);
                // The answer's id and status are only logged; nothing else is done with them.
                AppLogger.Log.d("ActionReceiver", "Contact request " + json.getString("id") + " " + json.getString("status"));
                pending.finish();
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                AppLogger.Log.d("ActionReceiver", "Answering the contact request failed: " + error);
                pending.finish();
            }
        });
        request.execute();
    }
}
