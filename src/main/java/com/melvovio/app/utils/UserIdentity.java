package com.melvovio.app.utils;

/**
 * The device id under the name the chat uses.
 */
public class UserIdentity {

    /**
     * One shared provider, created when this class is first used.
     */
    public static final DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
}
