/*
 * Tests PushUtil: token registration for each event, the per-event enabled flag kept in the
 * pushtoken table, and the handling of incoming push intents. The intents covered are chat alerts,
 * relationship and contact requests, and plain messages with module links; parseLauncherId is
 * tested too. Each test gets a fresh app from a field initialiser and a local BackendServer from
 * start(). stop() clears the static baseUrl and PubNubService.currentChannel so neither leaks into
 * the next test. Assertions go through Robolectric's notification manager shadow, the saved
 * intents behind each posted notification, the requests the backend recorded and the Db tables.
 */
package com.melvovio.app.utils;

import static com.melvovio.app.TestApp.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TestApp;
import com.melvovio.app.modules.chat.PubNubService;
import com.melvovio.app.modules.networking.helper.ActionReceiver;
import com.pubnub.api.PubNub;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushUtilTest {

    /**
     * Runs for each test instance before start(), so every test begins from a reset app.
     */
    private final TCApplication app = TestApp.reset();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = BackendServer.start(0);
        ApiRequest.baseUrl = server.baseUrl();
    }

    @After
    public void stop() {
        ApiRequest.baseUrl = null;
        server.stop();
        // currentChannel is static, and one test sets it to suppress an alert, so it is cleared
        // here.
        PubNubService.currentChannel = null;
    }

    /** Event 100 with its chat keys and conversation 11. */
    private static void event() {
        row("events", "id", "100", "appid", "a1", "name", "Tech Summit");
        row("messagingsettings", "eventid", "100", "pubnubsubscribekey", "sub", "pubnubpublishkey", "pub");
        // Conversation 11 maps to channel ch-100-11. Chat notifications are posted with the
        // conversation id as their notification id, so 11 here.
        row("conversation", "id", "11", "eventid", "100", "pubnubchannelid", "ch-100-11");
    }

    private static void chatEvent() {
        event();
        PushUtil.setPushEnabled("100", true);
    }

    private void chatAlert(String conversationId, String senderId) {
        // The alert extra is a JSON string; the conversation and sender ids are spliced into it,
        // so they must not contain quotes.
        PushUtil.handleNotification(app, new Intent().putExtra("alert", "{\"body\":\"Hello\",\"eventid\":\"100\",\"conversationid\":\""
                + conversationId + "\",\"messageSenderId\":\"" + senderId + "\"}"));
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so a
        // missing title fails as a plain mismatch.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void aTokenUpdateRegistersEveryEventWithAnAppAndRegisterIfNeededOnlyOnce() {
        event();
        // Event 300 has no appid, so only event 100 is registered and exactly one push/register
        // request is sent.
        row("events", "id", "300", "name", "No app");
        PubNub client = TCApplication.getPubNubForChannel("100");
        new PushUtil().updateTokenAsync("tok-1");
        TestApp.waitFor(() -> Db.count("pushtoken") == 1);
        DataRow token = Db.findRow("pushtoken", "eventid", "100");
        assertEquals("tok-1", token.getString("token"));
        assertEquals("1", token.getString("enabled"));
        assertEquals("tok-1", PushUtil.getRegId(app));
        assertEquals(1, server.requests("push/register").size());
        assertEquals("a1", server.requests("push/register").get(0).get("appid"));
        assertEquals("en", server.requests("push/register").get(0).get("lang"));
        TestApp.waitFor(() -> client.getSubscribedChannels().contains("ch-100-11"));

        // The backend marks event 200 as disabled for this device. Only the first registerIfNeeded
        // for 200 reaches the server; the repeat call and the one for the already registered event
        // 100 do not, which leaves two requests in total. Event 200 ends up stored as disabled.
        server.disablePush("200", DeviceInfo.getDeviceId(app));
        PushUtil.registerIfNeeded(app, "a2", "200");
        TestApp.waitFor(() -> Db.count("pushtoken", "eventid", "200") == 1);
        PushUtil.registerIfNeeded(app, "a2", "200");
        PushUtil.registerIfNeeded(app, "a1", "100");
        assertEquals(2, server.requests("push/register").size());
        assertFalse(PushUtil.isEnabledForEvent("200"));
    }

    @Test
    public void setPushEnabledSwitchesTheEventsOneRow() {
        PushUtil.setPushEnabled("100", false);
        assertFalse(PushUtil.isEnabledForEvent("100"));
        PushUtil.setPushEnabled("100", true);
        assertTrue(PushUtil.isEnabledForEvent("100"));
        // Switching the flag twice updates the same row instead of adding a second one.
        assertEquals(1, Db.count("pushtoken", "eventid", "100"));
    }

    @Test
    public void aChatAlertForAKnownConversationIsPostedAndItsChannelsSubscribed() {
        chatEvent();
        chatAlert("11", "other-device");
        Notification posted = notifications.getNotification(11);
        assertEquals("Tech Summit", text(posted, Notification.EXTRA_TITLE));
        assertEquals("Hello", text(posted, Notification.EXTRA_TEXT));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashPicker.class.getName(), opens.getComponent().getClassName());
        assertEquals("11", opens.getStringExtra("conversationId"));
        assertEquals("100", opens.getStringExtra("eventid"));
        assertTrue(TCApplication.getPubNubForChannel("100").getSubscribedChannels().contains("ch-100-11"));
    }

    @Test
    public void noChatNotificationInTheOpenConversationFromThisDeviceWhenMutedOrPushIsOff() {
        chatEvent();
        // Four alerts, each suppressed for a different reason: the conversation is open, the
        // sender is this device, push is off, and the conversation is muted. Nothing is posted.
        PubNubService.currentChannel = "11";
        chatAlert("11", "other-device");
        PubNubService.currentChannel = null;
        chatAlert("11", DeviceIdProvider.getDeviceId(app));
        PushUtil.setPushEnabled("100", false);
        chatAlert("11", "other-device");
        PushUtil.setPushEnabled("100", true);
        ContentValues muted = new ContentValues();
        muted.put("muted", "1");
        Db.update("conversation", muted, "id = ?", "11");
        chatAlert("11", "other-device");
        assertEquals(0, notifications.size());
    }

    @Test
    public void anUnknownConversationLoadsTheEventsChannelsThenIsPosted() {
        chatEvent();
        // An array lets the anonymous receiver increment a counter that the test can read.
        final int[] completed = {0};
        PubNubService.registerReceiver(app, "TC.PUBNUB.loading_channels_completed", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0]++;
            }
        });
        // Conversation 12 is unknown locally. The event's conversations are loaded from the
        // backend, ch-100-12 is stored and subscribed, the completion broadcast fires once, and
        // then notification 12 is posted.
        chatAlert("12", "other-device");
        TestApp.waitFor(() -> notifications.getNotification(12) != null);
        assertEquals("ch-100-12", Db.findRow("conversation", "id", "12").getString("pubnubchannelid"));
        assertEquals(1, completed[0]);
        assertTrue(TCApplication.getPubNubForChannel("100").getSubscribedChannels().contains("ch-100-12"));

        // Conversation 99 is unknown to the backend as well. The list is fetched a second time and
        // the completion broadcast fires again, but no notification is added.
        chatAlert("99", "other-device");
        TestApp.waitFor(() -> completed[0] == 2);
        assertEquals(2, server.requests("conversation/list").size());
        assertEquals(1, notifications.size());
    }

    @Test
    public void aRelationshipPushIsPostedOnlyWhileNoActivityIsAttached() {
        Intent push = new Intent().putExtra("type", "relationshipRequest").putExtra("summary", "Ada wants to connect");
        // Only the call right after onActivityDetached posts; the one after
        // setCurrentActivity(null) does not, so exactly one notification is posted, under the
        // default title "Events".
        TCApplication.onActivityDetached();
        PushUtil.handleNotification(app, push);
        TCApplication.setCurrentActivity(null);
        PushUtil.handleNotification(app, push);
        TCApplication.onActivityDetached();
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Events", text(posted, Notification.EXTRA_TITLE));
        assertEquals("Ada wants to connect", text(posted, Notification.EXTRA_TEXT));
    }

    @Test
    public void aContactRequestIsPostedWithAcceptAndDenyThatAnswerAtTheBackend() throws Exception {
        // The text comes from the aps alert and the category from the payload; the request id 11
        // becomes the notification id, and handling the push selects event 100.
        PushUtil.handleNotification(app, new Intent().putExtra("aps", "{\"alert\":\"Ada wants to connect\"}").putExtra("payload",
                "{\"category\":\"notification.contact-request\",\"requestid\":\"11\",\"eventid\":\"100\",\"registrantid\":\"501\"}"));
        assertEquals("100", EventManager.getInstance().getEventId());
        Notification posted = notifications.getNotification(11);
        assertEquals("Ada wants to connect", text(posted, Notification.EXTRA_TEXT));
        assertEquals("Accept", posted.actions[0].title);
        assertEquals("Deny", posted.actions[1].title);
        Intent deny = shadowOf(posted.actions[1].actionIntent).getSavedIntent();
        assertEquals("denyContactRequest", deny.getAction());
        assertEquals(ActionReceiver.class.getName(), deny.getComponent().getClassName());

        // Sending the Accept intent makes the backend receive the request, registrant and event
        // ids, and the notification is removed afterwards.
        posted.actions[0].actionIntent.send();
        TestApp.waitFor(() -> server.requests("contactrequest/accept").size() == 1);
        java.util.Map<String, String> answer = server.requests("contactrequest/accept").get(0);
        assertEquals("11", answer.get("requestid"));
        assertEquals("501", answer.get("registrantid"));
        assertEquals("100", answer.get("eventid"));
        assertNull(notifications.getNotification(11));
    }

    @Test
    public void aPlainMessageIsPostedWithItsModuleLinkAndStartsASync() {
        row("events", "id", "100", "appid", "a1");
        String payload = "{\"action\":\"linktomodule\",\"path\":\"path:launcherId:42/home\"}";
        PushUtil.handleNotification(app, new Intent().putExtra("message", "Programme updated").putExtra("payload", payload));
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Programme updated", text(posted, Notification.EXTRA_TEXT));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashPicker.class.getName(), opens.getComponent().getClassName());
        assertEquals("Programme updated", opens.getStringExtra("notification"));
        assertEquals("path:launcherId:42/home", opens.getStringExtra("linktomodule"));
        assertEquals(payload, opens.getStringExtra("payload"));

        // A text fetched for event 100 under the key "100:chat_title", followed by four stored
        // conversations, shows that the sync started by the message has finished.
        TestApp.waitFor(() -> "Chat".equals(LocalizationUtils.strings.getString("100:chat_title")));
        assertEquals(4, Db.count("conversation", "eventid", "100"));
    }

    @Test
    public void parseLauncherIdTakesTheIdBeforeTheFirstSlash() {
        // The id is the text between "launcherId:" and the first slash: "path:launcherId:42/home"
        // gives "42". With no slash the result is an empty string, not the rest of the path.
        assertEquals("42", PushUtil.parseLauncherId("path:launcherId:42/home"));
        assertEquals("", PushUtil.parseLauncherId("path:launcherId:42"));
    }
}
