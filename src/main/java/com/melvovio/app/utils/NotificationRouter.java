package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Where startup leads once the app's data is ready: a clicked chat notification opens its
 * conversation, everything else the current event's home screen. The routing activity finishes.
 */
public class NotificationRouter {

    /**
     * Opens the conversation of a clicked notification (extras "id", "eventid", "fromNotification"
     * added to the launch's), or the home screen when it names none.
     */
    public static void routeNotification(Activity activity, Intent intent, String eventId, String conversationId) {
        // A null id and an empty id both lead to the plain home screen.
        if (StringUtils.isEmpty(conversationId)) {
            route(activity, intent);
            return;
        }
        // The launch extras are copied into a new intent, so the caller's intent is left
        // unchanged.
        Intent extras = new Intent().putExtras(intent).putExtra("id", conversationId)
                .putExtra("eventid", eventId).putExtra("fromNotification", true);
        DataRow conversation = AnalyticsTracker.getRow("conversation", "id", conversationId);
        Navigator.open(activity, extras, Navigator.TYPE_CONVERSATION, StringUtils.getTitle(conversation));
        // The router finishes, so going back from the conversation does not return to it.
        activity.finish();
    }

    /**
     * Opens the current event's home screen with the launch's extras, under the event's name; a
     * notification's module link ("linktomodule") is handed on as its "launcherid".
     */
    public static void route(Activity activity, Intent intent) {
        DataRow event = AnalyticsTracker.getRow("events", "id", EventManager.getInstance().getEventId());
        if (intent.hasExtra("linktomodule")) {
            // A copy, so the caller's intent keeps only its own extras.
            intent = new Intent(intent).putExtra("launcherid", PushUtil.parseLauncherId(intent.getStringExtra("linktomodule")));
        }
        Navigator.open(activity, intent, Navigator.TYPE_LAUNCHER, StringUtils.getTitle(event));
        activity.finish();
    }
}
