package com.melvovio.app.modules.networking.helper;

/**
 * An event code with the item it is about, posted to a view model's events.
 */
public class ServiceResponse {

    private final String action;
    private final Object data;

    public ServiceResponse(String action, Object data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    /**
     * The same value as getAction, the code given at construction.
     */
    public String getCode() {
        return action;
    }

    public Object getData() {
        return data;
    }
}
