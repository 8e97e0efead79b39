package com.melvovio.app.session.model;

import com.melvovio.app.utils.StringUtils;

/**
 * The sign-in (OIDC) session of this device: the app's client id at the identity provider and the
 * access token of the signed-in user, if any.
 */
public class SessionState {

    public final String clientId;
    public final String accessToken;

    public SessionState(String clientId, String accessToken) {
        this.clientId = clientId;
        this.accessToken = accessToken;
    }

    /**
     * A sign-in can and should start from this state: the app has a client id and nobody is signed
     * in yet.
     */
    public boolean isValid() {
        // A state that already holds an access token is not valid here.
        return !StringUtils.isEmpty(clientId) && StringUtils.isEmpty(accessToken);
    }
}
