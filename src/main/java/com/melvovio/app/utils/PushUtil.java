/*
 * Keeps the push registration token and turns incoming push intents into notifications. The token
 * is stored in private SharedPreferences under "regid". updateTokenAsync saves it and sends a
 * "push/register" request for each event row. A successful reply upserts that event's row in the
 * pushtoken table, whose enabled column ("1" or "0") later gates chat notifications.
 * handleNotification routes an intent by its extras: an "alert" JSON is treated as a chat message,
 * then relationship types, contact-request payloads and plain "message" extras are tried in that
 * order, each building its own notification.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.chat.PubNubService;
import com.melvovio.app.modules.networking.helper.ActionReceiver;
import com.melvovio.app.modules.sync.SyncManager;
import com.melvovio.app.utils.Db;
import com.melvovio.app.utils.DeviceIdProvider;
import com.melvovio.mkeventsmysg.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUtil {

	public PushUtil() {

	}

	/**
	 * Falls back to the application instance when no context is given; returns "" when no token
	 * was ever saved and null only when no context is available at all. The preferences file name
	 * comes from Class.toString, so it carries the "class " prefix.
	 */
	public static String getRegId(Context c) {

		if (c == null) {
			c = TCApplication.getInstance();
		}

		if(c != null){
			SharedPreferences prefs = c.getSharedPreferences(PushUtil.class.toString(), Context.MODE_PRIVATE);
			if( prefs != null )
			return prefs.getString("regid", "");
		}
		return null;
	}

	/**
	 * Writes to the same file and key that getRegId and getRegistrationId read; commit writes
	 * synchronously, so a read right after this call sees the new token.
	 */
	private static void saveRegId(Context c, String regId){

		if(c == null){
			c = TCApplication.getInstance();
		}

		if( c != null){
			SharedPreferences prefs = c.getSharedPreferences(PushUtil.class.toString(), Context.MODE_PRIVATE);
			if( prefs != null )
				prefs.edit().putString("regid", regId).commit();
		}

	}

	/**
	 * True only for the three listed type values; hasExtra is checked first so an intent without
	 * "type" returns false.
	 */
	private static boolean isRelationshipIntent(Intent intent){
		return intent.hasExtra("type")
				&& (intent.getStringExtra("type").equals("contactExchange") || intent.getStringExtra("type").equals("relationshipRequest") || intent.getStringExtra("type").equals("relationshipRequestAccepted"));
	}

	/**
	 * A false result covers both a pushtoken row with enabled '0' and no row at all for the event.
	 */
	public static boolean isEnabledForEvent(String eventId){
		return Db.count("pushtoken", "enabled = '1' AND eventid", eventId) > 0;
	}

	/**
	 * With an existing row only enabled and eventid are passed to the update; with no row, the
	 * inserted row has no id or token.
	 */
	public static void setPushEnabled(String eventId, boolean enabled){
		ContentValues values = new ContentValues();
		values.put("enabled", enabled ? "1" : "0");
		values.put("eventid", eventId);

		upsertToken(eventId, values);
	}

	/**
	 * Keeps one row per eventid for callers that go through here: a count decides between updating
	 * rows matching the event and inserting a new one.
	 */
	public static void upsertToken(String eventId, ContentValues values){

		String tableName = "pushtoken";
		if(Db.count(tableName, "eventid", eventId) > 0){
			Db.update(tableName, values, "eventid = ?", new String[]{eventId});
		}else{
			Db.insert(tableName, values);
		}

	}
	/**
	 * Reads the same file and key as getRegId, with the same fallbacks: "" when nothing is stored,
	 * null without a context.
	 */
	public static String getRegistrationId(Context cnt){

		if(cnt == null){
			cnt = TCApplication.getInstance();
		}

		if(cnt != null){
			String prefsName = PushUtil.class.toString();
			SharedPreferences prefs = cnt.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if( prefs != null )
				return prefs.getString("regid", "");
		}

		return null;

	}

	/**
	 * Sends one registration per events row; rows missing either id or appid are skipped silently.
	 */
	private void registerForEvents(Context context, String token){
		for (DataRow event : Db.queryAll("events")) {

			if(event.has("id") && event.has("appid")){
				sendRegistration(context, event.getString("appid"), event.getString("id"), token);
			}

		}
	}

	private void onTokenReceived(Context context, String token){
		AppLogger.Log.d("Push Util", "Token received");
		updateToken(context, token);
	}

	/**
	 * Saves the token first, then registers it with every stored event.
	 */
	public void updateToken(Context context, String token){
		saveRegId(context, token);
		registerForEvents(context, token);
	}

	/**
	 * Registers only while the event has no pushtoken row, so a row written by setPushEnabled also
	 * suppresses it; with no stored token sendRegistration returns without a request.
	 */
	public static void registerIfNeeded(Context context, final String appId, final String eventId){

		if(context != null && appId != null && eventId != null){

			if( Db.count("pushtoken", "eventid", eventId) == 0 ){
				sendRegistration(context, appId, eventId, getRegId(context));
			}
		}

	}

	/**
	 * Registers the token for one event on the server; an empty or missing token logs and stops
	 * before any request is built.
	 */
	private static void sendRegistration(final Context context, final String appId, final String eventId, final String token){

		if(StringUtils.isEmpty(token)){
			AppLogger.Log.d("Push Util", "RegId is empty");
			return;
		}

		ApiRequest req = new ApiRequest(context, "push/register");
		req.addParam("appid", appId);
		req.addParam("eventid", eventId);
		req.addParam("token", token);
		req.addParam("deviceid", DeviceInfo.getDeviceId(context));
		req.addParam("environment", "melvovio_demo");
		req.addParam("os", "android");
		req.addParam("lang", DeviceInfo.resolveLanguage(context, (EventManager.getInstance().getDefaultLanguage())));
		req.prepare();

		req.setCallback(new ApiRequest.ApiCallback() {

			@Override
			protected void onSuccess(JSONObject jsonIN) throws JSONException {
				super.onSuccess(jsonIN);

				// The row records the server's id for this registration together with the token
				// that was sent; a reply without "id" makes getString throw the declared
				// JSONException before anything is stored.
				ContentValues values = new ContentValues();
				values.put("eventid", eventId);
				values.put("id", jsonIN.getString("id"));
				values.put("token", token);
				// Enabled unless the server reports isdisabled as the string "1", e.g.
				// {"id":"42","isdisabled":"1"} stores enabled "0".
				String enabled = "1";

				if( jsonIN.has("isdisabled") ) {

					final String jDisabled = jsonIN.getString("isdisabled");

					if (null != jDisabled && jDisabled.equals("1")) {
						enabled = "0";
					}
				}

				values.put("enabled", enabled);
				PushUtil.upsertToken(eventId, values);
				// The chat subscription for the event starts only after its token row has been
				// written.
				new PubNubService.SubscribeTask(context,null,eventId).execute();
			}

			@Override
			public void onError(String error) {
				super.onError(error);
			}

		});

		req.execute();
	}

	public void updateTokenAsync(final String token) {
		// The work runs on a new thread so the database and network calls leave the caller's
		// thread; an empty token does nothing.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if(!StringUtils.isEmpty(token)) {
					TCApplication tcApp = TCApplication.getInstance();
					Context context = tcApp.getApplicationContext();

					onTokenReceived(context, token);

				}
			}
		});
		thread.start();
	}

	/**
	 * On Push Notification received.
	 *
	 * @param context the context
	 * @param intent  the intent
	 */
	public static void handleNotification(final Context context, Intent intent) {

		// The alert is parsed as JSON that may carry title, body, conversationid, messageSenderId
		// and eventid.
		if(intent.hasExtra("alert")){

			final String alert = intent.getStringExtra("alert");

			String title = null;
			String body = null;
			String eventId = null;
			String messageSenderId = null;

			boolean inActiveConversation = false;
			boolean isBelongToUser = false;
			int conversationId = -1;

			// Any parse failure, including a non-numeric conversationid, is printed and swallowed;
			// values read before it are kept and the rest stay at their defaults, e.g.
			// conversationId -1.
			try {
				JSONObject jsonNotification = new JSONObject(alert);
				if(jsonNotification.has("title") && !jsonNotification.isNull("title")){
					title = jsonNotification.getString("title");
				}
				if(jsonNotification.has("body") && !jsonNotification.isNull("body")){
					body = jsonNotification.getString("body");
				}
				if (intent.hasExtra("payload")) {
					String payloadAsString = intent.getStringExtra("payload");
					// A payload containing "path" replaces any body from the alert with three
					// spaces; the conversation id then still comes from the alert.
					if (payloadAsString != null && payloadAsString.contains("path")) {
						body = "   ";
						if (jsonNotification.has("conversationid") && !jsonNotification.isNull("conversationid")) {
							conversationId = Integer.parseInt(jsonNotification.getString("conversationid"));
							// The message is treated as belonging to the open chat when its
							// conversation id matches PubNubService.currentChannel, ignoring case.
							inActiveConversation = PubNubService.currentChannel != null && PubNubService.currentChannel.equalsIgnoreCase(jsonNotification.getString("conversationid"));
						}
					}
					else {
						conversationId = -1;
					}
				}
				else if (jsonNotification.has("conversationid") && !jsonNotification.isNull("conversationid")) {
					conversationId = Integer.parseInt(jsonNotification.getString("conversationid"));
					inActiveConversation = PubNubService.currentChannel != null
							&& PubNubService.currentChannel.equalsIgnoreCase(jsonNotification.getString("conversationid"));
				} else {
					conversationId = -1;
				}


				if (jsonNotification.has("messageSenderId") && !jsonNotification.isNull("messageSenderId")) {
					messageSenderId = jsonNotification.getString("messageSenderId");
				}
				if (jsonNotification.has("eventid") && !jsonNotification.isNull("eventid")) {
					eventId = jsonNotification.getString("eventid");
				}

				// Messages whose sender id equals this device's id are flagged so the sender is
				// not notified of their own message.
				if (messageSenderId != null) isBelongToUser = messageSenderId
						.equals(DeviceIdProvider.getDeviceId(context));
			} catch (Exception e) {
				e.printStackTrace();
			}

			boolean isNotification = false;
			// A payload without "path" is parsed a second time and its values override those from
			// the alert, e.g. alert conversationid 7 and payload conversationid 9 leave
			// conversationId at 9.
			if(intent.hasExtra("payload")){
				String payLoadJson = intent.getStringExtra("payload");
				try {
					if(payLoadJson != null && !payLoadJson.contains("path")){
						JSONObject jsonNotification = new JSONObject(payLoadJson);

						if (jsonNotification.has("conversationid")) {
							conversationId = Integer.parseInt(jsonNotification.getString("conversationid"));
						}

						if (jsonNotification.has("eventid") && !jsonNotification.isNull("eventid")) {
							eventId = jsonNotification.getString("eventid");
						}

						if (jsonNotification.has("messagePayload") && !jsonNotification.isNull("messagePayload")) {
							payLoadJson = jsonNotification.getString("messagePayload");
						}

						if(jsonNotification.has("isNotification")){
							try {
								// isNotification is true only when the payload's isNotification
								// reads as the integer 1; a non-numeric value is printed and
								// leaves it false.
								isNotification = 1 == jsonNotification.getInt("isNotification");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}



			}

			// With no conversation id this looks up the row with id "-1".
			DataRow conversationRow = Db.findRow("conversation", "id", Integer.toString(conversationId));

			// When neither the alert nor the payload named an event, the event id is taken from
			// the stored conversation.
			if (eventId == null && conversationRow != null
					&& conversationRow.has("id")
					&& conversationRow.has("eventid")) {
				eventId = conversationRow.getString("eventid");
			}

			if(eventId == null){
				AppLogger.Log.d("PushUtil", "Error Event Id not set");
				return ;
			}
			// Reconnect PubNub for this event if it is not connected
			if(TCApplication.getPubNubForChannel(eventId) == null) {
				TCApplication.ensurePubNub(eventId);
			}

			// If the client still cannot be obtained after ensurePubNub, the notification is
			// dropped.
			if(TCApplication.getPubNubForChannel(eventId) == null){
				AppLogger.Log.d("PushUtil", "Error PubNub not set");
				return ;
			}

			// A client with no subscribed channels is initialised and resubscribed for this event;
			// when LoopdSupport is supported the app id is first resolved from the event's appid,
			// and a missing app row drops the notification.
			if(TCApplication.getPubNubForChannel(eventId).getSubscribedChannels()==null || TCApplication
					.getPubNubForChannel(eventId).getSubscribedChannels().size()<=0){

				if (LoopdSupport.isSupported()) {
					DataRow event = Db.findRow("events", "id", eventId);
					DataRow appRow = Db.findRow("app", "id", event.getString("appid"));
					if (!appRow.has("id")) {
						AppLogger.Log.d("Push", "App Id not found so skip push");
						return;
					}
					AppLogger.appId = appRow.getString("id");
				}
				TCApplication.initPubNub(eventId);
				PubNubService.subscribeChannels(context.getApplicationContext(), eventId);
			}

			// A conversation id that has no local row with an id hands the original intent to
			// loadChannels instead of notifying.
			if (conversationId != -1 && !conversationRow.has("id") && !StringUtils.isEmpty(eventId)) {

				AppLogger.Log.d("Push", "Conversation with Id : "+ conversationId + " not found so loading channels");

				if (LoopdSupport.isSupported()) {
					DataRow event = Db.findRow("events", "id", eventId);
					AppLogger.appId = Db.findRow("app", "id",
							event.getString("appid")).getString("id");
				}

				new PubNubService().loadChannels(context.getApplicationContext(), eventId, intent);

			} else {


				// For example a message in conversation 12 while conversation 12 is open sets
				// inActiveConversation and nothing is shown; a muted conversation, one with no
				// muted value read as "0" excepted, or an event without an enabled pushtoken row
				// is skipped too.
				boolean showNotification = conversationId != -1
						&& conversationRow.has("id")
						&& !StringUtils.isEmpty(eventId) && isEnabledForEvent(conversationRow.getString("eventid")) && conversationRow.getString("muted","0").equals("0")
						&& Db.count("conversation", "id", "" + conversationId) > 0 && !inActiveConversation && !isBelongToUser && !StringUtils.isEmpty(body);

				if(showNotification) {

					Intent notificationIntent = new Intent(context, SplashPicker.class);
					notificationIntent.putExtra("notificationClicked", true);
					notificationIntent.putExtra("isNotification", isNotification);
					notificationIntent.putExtra("eventid", eventId);
					notificationIntent.putExtra("eventName", title);
					notificationIntent.putExtra("conversationId", ""
							+ conversationId);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

					if (body != null) {
						if(StringUtils.isEmpty(title)) {
							// An empty title falls back to the event's name, then to the app name.
							DataRow row = Db.findRow("events", "id", conversationRow.getString("eventid"));
							title = row.getString("name", context.getString(R.string.app_name));
						}
						if( isEnabledForEvent(conversationRow.getString("eventid"))) {
							Notifications.showChatNotification(context, conversationId, title, body,
							notificationIntent, R.drawable.icon_chat);
						}
					}
				}
			}
		}else if (isRelationshipIntent(intent)){
			// Relationship notifications are shown only while no activity is attached.
			if (!TCApplication.isActivityAttached()) {
				Intent notificationIntent = new Intent(context, SplashPicker.class);
				String notificationTitle = context.getString(R.string.app_name);
				String notificationSummary = intent.getStringExtra("summary");
				// The id is a random integer from 0 to 9,999,999, so successive notifications get
				// separate ids.
				String notificationId = "" + (int) (Math.random() * 10000000);
				Notifications.showNotification(context, notificationIntent, notificationId, notificationTitle,
						notificationSummary, R.drawable.notification_ics, 0L);
			}
		}else if(isContactRequestPayload(intent)){

			String title = "";
			// The summary comes from aps.alert, but a "message" extra, when present, replaces it.
			if(intent.hasExtra("aps")){
				String jsonString = intent.getStringExtra("aps");
				try {
					JSONObject jsonNotification = new JSONObject(jsonString);
					if(jsonNotification.has("alert") && !jsonNotification.isNull("alert")){
						title = jsonNotification.getString("alert");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(intent.hasExtra("message")){
				title = intent.getStringExtra("message");
			}

			String requestId = "";
			String registrantId = "";
			String eventId = "";

			if(intent.hasExtra("payload")){
				String payLoadJson = intent.getStringExtra("payload");
				try {
					JSONObject jsonNotification = new JSONObject(payLoadJson);

					if(jsonNotification.has("requestid")){
						requestId = jsonNotification.getString("requestid");
					}

					if (jsonNotification.has("eventid")){
						eventId = jsonNotification.getString("eventid");
						// The event named in the payload is registered through EventManager as
						// soon as it is read.
						EventManager.getInstance().registerEvent(context, eventId);
					}

					if(jsonNotification.has("registrantid")){
						registrantId = jsonNotification.getString("registrantid");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Intent notificationIntent = new Intent(context, SplashPicker.class);

			// Accept and deny intents carry the same fields and differ only by action and title;
			// the request id doubles as their notification id.
			Intent acceptIntent = new Intent(context, ActionReceiver.class);
			acceptIntent.setAction("acceptContactRequest");
			acceptIntent.putExtra("registrantid", registrantId);
			acceptIntent.putExtra("eventid", eventId);
			acceptIntent.putExtra("title", "Accept");
			acceptIntent.putExtra("requestid", requestId);
			acceptIntent.putExtra("notificationid", requestId);

			Intent denyIntent = new Intent(context, ActionReceiver.class);
			denyIntent.setAction("denyContactRequest");
			denyIntent.putExtra("registrantid", registrantId);
			denyIntent.putExtra("eventid", eventId);
			denyIntent.putExtra("title", "Deny");
			denyIntent.putExtra("requestid", requestId);
			denyIntent.putExtra("notificationid", requestId);

			String notificationTitle = context.getString(R.string.app_name);
			String notificationSummary = title;

			if( LoopdSupport.isSupported() ) {
				DataRow event = Db.findRow("events", "id", eventId);
				AppLogger.appId = Db.findRow("app", "id",
						event.getString("appid")).getString("id");
			}

			// Without a request id no notification is shown; otherwise the request id, parsed as
			// an integer, is the notification id.
			if(!StringUtils.isEmpty(requestId))
			Notifications.showActionNotification(context, Integer.parseInt(requestId), notificationTitle,
					notificationSummary,  new Intent[]{acceptIntent, denyIntent}, notificationIntent,
					R.drawable.notification_ics);
		}
		else if (intent.hasExtra("message")){

			// The database is opened before the payload is read and again before the notification
			// is shown.
			Db.open(context);
			String message = intent.getStringExtra("message");
			String messageId = "";

			if (intent.hasExtra("messageId"))
				messageId = intent.getStringExtra("messageId");

			Intent notificationIntent = new Intent(context, SplashPicker.class);
			notificationIntent.putExtra("notification", message);
			notificationIntent.putExtra("messageid", messageId);

			if (intent.hasExtra("payload")) {
				String payLoadJson = intent.getStringExtra("payload");

				JSONObject json;
				try {
					json = new JSONObject(payLoadJson);
				// Only a payload whose action is "linktomodule" adds the path and raw payload to
				// the tap intent; a payload without "action" throws, is printed, and the plain
				// notification is still shown.
				if(json.getString("action").equals("linktomodule")){
					notificationIntent.putExtra("linktomodule", json.getString("path"));
					notificationIntent.putExtra("payload", payLoadJson);
				}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			Db.open(context);
			String notificationId = "" + (int) (Math.random() * 10000000);
			Notifications.showNotification(context, notificationIntent, notificationId, context
					.getString(R.string.app_name), message, R.drawable.notification_ics, 0L);

			// The sync runs on its own thread after the notification is posted.
			new Thread(new Runnable() {
				@Override
				public void run() {
					SyncManager.startSync(context);
				}
			}).start();



		}

	}

	/**
	 * True only for a payload JSON whose category matches "notification.contact-request", ignoring
	 * case; a missing or malformed payload returns false.
	 */
	private static boolean isContactRequestPayload(Intent intent){
		if(intent.hasExtra("payload")){
			String payLoadJson = intent.getStringExtra("payload");
			try {
				JSONObject jsonNotification = new JSONObject(payLoadJson);
				String category = "";
				if(jsonNotification.has("category") && !jsonNotification.isNull("category")){
					category = jsonNotification.getString("category");
				}
				final String contactRequest = "notification.contact-request";

				if(category != null && contactRequest.equalsIgnoreCase(category)){
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Example: "path:launcherId:abc/xyz" splits on "/" into "path:launcherId:abc" and "xyz",
	 * giving "abc". Escaped "\/" sequences are removed first rather than split on, so
	 * "path:launcherId:abc\/xyz" becomes one piece and yields "".
	 */
	public static String parseLauncherId(String data){
		String launcherId = "";

		if(!StringUtils.isEmpty(data) && data.contains("launcherId")){
			data = data.replace("\\/", "");
			String[] dataList = data.split("\\/");
			if(dataList.length > 1){
				launcherId = dataList[0];
				launcherId = launcherId.replace("path:launcherId:", "");
			}
		}

		return launcherId;
	}

}
