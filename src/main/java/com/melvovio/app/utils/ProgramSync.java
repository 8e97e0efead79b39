package com.melvovio.app.utils;

import android.content.Context;

/**
 * Tells the backend of the items the user adds to or removes from the personal program on the
 * device ("myprogram/add", "myprogram/remove"), signed with the user's personal hash.
 */
public class ProgramSync {

    private static final String KEY = "persprog";

    /**
     * The program API's key, which the personal hash is made with.
     */
    public static String getKey() {
        return KEY;
    }

    public static void addRemote(Context context, String eventId, String itemType, String itemId) {
        send(context, "myprogram/add", eventId, itemType, itemId);
    }

    public static void removeRemote(Context context, String eventId, String itemType, String itemId) {
        send(context, "myprogram/remove", eventId, itemType, itemId);
    }

    /**
     * Add and remove differ only in the endpoint; both send the same parameters.
     */
    private static void send(Context context, String endpoint, String eventId, String itemType, String itemId) {
        String userId = DeviceIdProvider.getUserId(context);
        ApiRequest request = new ApiRequest(context, endpoint);
        request.addParam("appid", AppLogger.appId);
        request.addParam("userid", userId);
        // The hash covers a plain concatenation in this order. Changing any part or the order
        // changes the hash.
        request.addParam("personalhash", AuthKeyGenerator.generate("tcadm" + getKey() + userId + itemType + itemId));
        request.addParam("eventid", eventId);
        request.addParam("object", itemType);
        request.addParam("objectid", itemId);
        request.execute();
    }
}
