package com.melvovio.app.modules.networking.helper;

import android.content.Context;

import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.EventManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One networking request of this device in the current event. An operation's failures come back
 * as its event codes: "ERROR_" + operation + "_INTERNET_UNAVAILABLE" when there is no connection
 * (nothing is sent), "ERROR_" + operation + "_UNKNOWN" when the request fails.
 */
final class NetworkingRequest {

    /** The answer (error null), or the error code (json null); runs on the main thread. */
    interface Answer {
        void onAnswer(JSONObject json, String error) throws JSONException;
    }

    private NetworkingRequest() {
    }

    /** Sends eventid, deviceid and the given name, value pairs to the endpoint. */
    static void send(Context context, final String endpoint, final String operation, final Answer answer, String... params) {
        // Without a connection the answer gets the code before send returns, on the calling
        // thread.
        if (!DeviceUtils.isConnected(context)) {
            fail(answer, "ERROR_" + operation + "_INTERNET_UNAVAILABLE");
            return;
        }
        ApiRequest request = new ApiRequest(context, endpoint);
        // eventid and deviceid go with every request. Callers pass only their own pairs.
        request.addParam("eventid", EventManager.getInstance().getEventId());
        request.addParam("deviceid", DeviceInfo.getDeviceId(context));
        // Pairs are read two at a time, and a trailing name without a value is dropped. For
        // example ("id", "7", "x") sends only id=7.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                answer.onAnswer(json, null);
            }

            @Override
            public void onError(String error) {
                AppLogger.Logger.log("Networking", endpoint + " failed: " + error);
                // The backend's error text is only logged. The answer gets the generic UNKNOWN
                // code.
                fail(answer, "ERROR_" + operation + "_UNKNOWN");
            }
        });
        request.execute();
    }

    private static void fail(Answer answer, String error) {
        try {
            answer.onAnswer(null, error);
        } catch (JSONException e) {
            // On the error path there is no JSON, so an exception from the answer is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
