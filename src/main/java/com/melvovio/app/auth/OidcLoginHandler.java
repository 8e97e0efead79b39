package com.melvovio.app.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvovio.app.session.model.SessionState;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppLogger;
import com.melvovio.app.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the browser's answer to the sign-in (result 100): the redirect carries a code, which is
 * exchanged at the identity provider (endpoint "oidc/token") for an access token. Then the listener
 * hears that the login is complete, and {@link #process()} stores the token.
 */
public class OidcLoginHandler {

    public interface Listener {
        void onLoginComplete();
    }

    private final Context context;
    private String accessToken;

    public OidcLoginHandler(Intent data, Context context, final Listener listener) {
        this.context = context;
        // A null intent, or one without data, leaves code and redirect_uri null; the request is
        // still sent.
        Uri redirect = data == null ? null : data.getData();
        // Null when the app has no client id stored; client_id then goes as null.
        SessionState state = SessionFactory.create(AppLogger.logger);
        ApiRequest request = new ApiRequest(context, "oidc/token");
        request.addParam("grant_type", "authorization_code");
        request.addParam("code", redirect == null ? null : redirect.getQueryParameter("code"));
        request.addParam("client_id", state == null ? null : state.clientId);
        // The redirect URI must match the one used at sign-in, so the query that carries the code
        // is stripped.
        request.addParam("redirect_uri", redirect == null ? null : redirect.buildUpon().clearQuery().build().toString());
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                // The token is only kept in memory; it is stored when process() runs.
                accessToken = json.getString("access_token");
                listener.onLoginComplete();
            }

            @Override
            public void onError(String error) {
                // On failure the listener is never told, so the login does not complete.
                AppLogger.logger.log("OidcLoginHandler", "token exchange failed: " + error);
            }
        });
        request.execute();
    }

    /**
     * Stores the access token: from now on the user is signed in.
     */
    public void process() {
        DeviceInfo.putSetting(context, "accesstoken", accessToken);
    }
}
