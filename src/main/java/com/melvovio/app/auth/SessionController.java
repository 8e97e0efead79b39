package com.melvovio.app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvovio.app.session.model.SessionState;
import com.melvovio.app.utils.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the sign-in: asks the identity provider (endpoint "oidc/configuration") where to sign in,
 * then opens that page in the browser for result 100. The browser's answer is handled by
 * {@link OidcLoginHandler}. While the screen is stopped the controller holds its next step, and after
 * release it drops it.
 */
public class SessionController {

    public interface Listener {
        /** The user left the sign-in page without signing in. */
        void onOidcCancelled();

        /** Startup goes on through the picker, which starts the splash again. */
        void onSwitchToPicker();

        /** The identity provider could not be reached; the message is a localization key. */
        void onConnectionError(String message);
    }

    public static final int REQUEST_LOGIN = 100;

    private final Context context;
    private final SessionState state;
    private Listener listener;
    private boolean paused;
    /**
     * Only the latest step is held; a newer one replaces it while paused.
     */
    private Runnable held;

    public SessionController(Context context, SessionState state, Listener listener) {
        this.context = context;
        this.state = state;
        this.listener = listener;
    }

    public void login(final Activity activity) {
        ApiRequest request = new ApiRequest(context, "oidc/configuration");
        request.addParam("client_id", state.clientId);
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                final Uri page = Uri.parse(json.getString("authorization_endpoint")).buildUpon()
                        .appendQueryParameter("client_id", state.clientId)
                        .appendQueryParameter("redirect_uri", context.getPackageName() + ":/oidc")
                        .appendQueryParameter("response_type", "code")
                        .build();
                // Goes through deliver, so a paused screen starts the browser on resume instead.
                deliver(() -> activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, page), REQUEST_LOGIN));
            }

            @Override
            public void onError(String error) {
                deliver(() -> listener.onConnectionError("general_alert_message_please_check_your_connection"));
            }
        });
        request.execute();
    }

    private void deliver(Runnable step) {
        // After release the listener is null and nothing runs, including the browser step.
        if (listener == null) {
            return;
        }
        if (paused) {
            held = step;
        } else {
            step.run();
        }
    }

    public void resume() {
        paused = false;
        // The step is taken and cleared first, so running it can hold a new one without losing it.
        Runnable step = held;
        held = null;
        if (step != null) {
            deliver(step);
        }
    }

    public void pause() {
        paused = true;
    }

    public void release() {
        listener = null;
        // Drops the listener, so callbacks that arrive after the screen is gone do nothing.
        held = null;
    }
}
