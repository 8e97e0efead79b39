/*
 * Tracks whether one item of an event (session, exhibitor, attendee or catalog entry) is in the
 * user's personal program, keeping the local "persprog" table, the SyncManager queue and the
 * server in step. It also schedules a reminder 15 minutes before each program session starts. An
 * instance built with context, anchor view, item type, item id and event id shows an add/remove
 * action cell through addButton; clicks on it insert or delete persprog rows, queue sync actions
 * and refresh the label. addToProgram and toggleWithRefresh instead post to the server on
 * background threads and report back through Handlers. Reminder bookkeeping lives in the
 * "PREFERENCE_PP_NOTIFICATION" preferences as an event id set, a session id set per event and a
 * stored start date per session, which verifyNotifications, rescheduleNotifications and logout
 * compare with the sessions table.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.DeviceIdProvider;
import com.melvovio.app.utils.AnalyticsTracker.Db;
import com.melvovio.app.views.AlertDialogs;
import com.melvovio.app.views.BaseDialog;
import com.melvovio.app.views.Cell;
import com.melvovio.mkeventsmysg.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is bound to a single item; rescheduleNotifications and logout overwrite eventId, so
 * item methods called after them on the same instance see the last event id they processed.
 */
public class PersonalProgramManager {
    private static final String LOG_TAG = "PPU";

    /**
     * The constant names are turned into column names by appending "id" (itemType.toString() +
     * "id"), so session becomes "sessionid" and exhibitors becomes "exhibitorsid"; renaming a
     * constant changes which persprog column is read and written.
     */
    public enum ItemType {session, exhibitors, attendee, catalog}

    /**
     * Assigned only by addButton when isAddable holds; while it is null, updateButtonText does
     * nothing.
     */
    private Cell actionCell;

    private View anchorView;


    private Context context;
    private String eventId;
    private ItemType itemType;
    private String itemId;
    /**
     * Written by the registration thread when the server's JSON status is not 200, then sent to
     * the error handler; it keeps its last value across calls on the same instance.
     */
    private String registrationError;

    /**
     * Leaves every field null, which suits verifyNotifications, which reads only its parameters;
     * item methods such as isInProgram would fail on null itemType.
     */
    public PersonalProgramManager() {
    }

    public PersonalProgramManager(Context context, View anchorView, ItemType itemType, String itemId, String eventId) {
        this.context = context;
        this.anchorView = anchorView;
        this.itemType = itemType;
        this.itemId = itemId;
        this.eventId = eventId;
    }


    /**
     * Toggles the item: when it is already in the program, it queues a removal and deletes it
     * locally; otherwise it queues an add and inserts it, unless a clash with a same-time session
     * stops or defers the insert.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the type string passed to removeLocally/addLocally (and on to ProgramSync) uses
            // the singular "exhibitor"; the persprog column is still built from the enum name.
            String itemType = PersonalProgramManager.this.itemType.toString();
            if (itemType.equals("exhibitors")) {
                itemType = "exhibitor";
            }

            if (isInProgram()) {
                SyncManager.instance.enqueue("removepersprog", "persprog", itemId);
                removeLocally(itemId, itemType);
            } else {
                // The add is queued before the clash check, so it is queued in every branch below,
                // including those that return early after showing a dialog.
                SyncManager.instance.enqueue("addpersprog", "persprog", itemId);
                if (PersonalProgramManager.this.itemType == ItemType.session) {
                    // The clash check runs only when the "notallowparallelsessions" setting is
                    // "1"; a missing value counts as "0".
                    if (Db.getSettings("personalsettings").getValue("notallowparallelsessions", "0").equals("1")) {
                        DataRow session = Db.queryRow("sessions", "id", itemId);
                        // Finds program sessions with exactly the same start and end strings;
                        // "mandatory +0" sorts numerically, so a mandatory row ("1") comes first.
                        // With clashing rows marked "0" and "1", the "1" row is at index 0 and the
                        // refusal message is shown.
                        String statement = String.format("SELECT sessions.id, persprog.mandatory FROM sessions INNER JOIN persprog ON persprog.sessionid == sessions.id WHERE sessions.startdate == '%1$s' AND sessions.enddate == '%2$s' ORDER BY persprog.mandatory +0 DESC", session.getValue("startdate"), session.getValue("enddate"));
                        final List<DataRow> existing = Db.queryList(statement);
                        if (existing.size() > 0) {
                            final String type = itemType;
                            // Only the first clashing row is checked; a non-mandatory first row
                            // means no mandatory clash exists because of the sort order.
                            if (existing.get(0).getValue("mandatory", "0").equals("0")) {
                                BaseDialog.DialogButtonListener onYes = new BaseDialog.DialogButtonListener() {

                                    @Override
                                    public void onClick(View v, BaseDialog dialog) {
                                        dialog.dismiss();
                                        // Only the first clashing session is removed before the
                                        // new one is added.
                                        removeLocally(existing.get(0).getValue("id"), type);
                                        addLocally(type);
                                        // Needed here because the return below skips the
                                        // updateButtonText call at the end of onClick.
                                        updateButtonText();

                                    }
                                };


                                AlertDialogs.show(context, false, "", LocalizationUtils.Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), LocalizationUtils.Strings.getString("general_alert_button_yes"), LocalizationUtils.Strings.getString("general_alert_button_no"), onYes, null);
                            } else {
                                // A mandatory clash only shows a message; nothing is inserted
                                // locally.
                                AlertDialogs.show(context, false, "", LocalizationUtils.Strings.getString("persprog_alert_message_already_scheduled_session"));
                            }
                            // Skips addLocally and the label refresh; with the Yes listener, both
                            // run later when the user confirms.
                            return;
                        }
                    }
                }
                // Reached when the item is not a session, the clash check is off, or no same-time
                // session is in the program.
                addLocally(itemType);
            }
            updateButtonText();
        }
    };


    /**
     * Returns a format string; addLocally fills its placeholder with the launcher title.
     */
    private String buildAddedMessage() {
        String message = LocalizationUtils.Strings.getString("persprog_alert_message_item_added_android");
        if (itemType == ItemType.session) {
            message = LocalizationUtils.Strings.getString("persprog_alert_message_session_item_added_android");
        }
        return message;
    }

    private String getLauncherTitle() {
        // The launcher row with moduletypeid "43" supplies the module title used in labels and the
        // added message.
        return Db.queryRow("launchers", "moduletypeid", "43").getValue("title");
    }

    /**
     * Chooses the remove or add label from the current persprog state, so it must be rebuilt after
     * every toggle.
     */
    private String buildButtonLabel() {
        String label;
        if (isInProgram()) {
            label = String.format(LocalizationUtils.Strings.getString("persprog_label_remove_android"), getLauncherTitle());
        } else {
            label = String.format(LocalizationUtils.Strings.getString("persprog_label_add_android"), getLauncherTitle());
        }
        return label;
    }

    public void updateButtonText() {
        if (actionCell != null) {
            String text = buildButtonLabel();
            actionCell.setText(text);
        }
    }

    /**
     * All four conditions must hold, so only sessions ever get a button, and then only when the
     * module launcher exists, the session is not a meeting, its persprog row is not mandatory and
     * the event's agenda is not read-only.
     */
    public boolean isAddable() {
        // Looks up this item's persprog row in this event; when there is no row, getValue falls
        // back to "0", so an item not yet added counts as not mandatory.
        DataRow row = Db.queryRow("persprog", "eventid == '" + eventId + "' AND " + itemType.toString() + "id", itemId);

        DataRow settings = Db.queryRow("personalsettings", "eventid", eventId);

        return isModuleEnabled() && isNotMeeting()   //  show persprog icon
                && !row.getValue("mandatory", "0").equals("1")  //  not a mandatory item
                && itemType == ItemType.session  // not others except session
                && settings.getValue("myagendareadonly", "0").equals("0");// not readonly

    }

    /**
     * Non-session types always pass; a session passes unless its "meeting" value is "1".
     */
    public boolean isNotMeeting () {
        if (itemType == ItemType.session) {
            DataRow session = Db.queryRow("sessions", "id", itemId);
            return !session.getValue("meeting").equals("1");
        }
        return true;
    }

    private boolean isModuleEnabled() {
        // True when at least one launcher of the current eventId has moduletypeid "43"; it reads
        // the field, which is why rescheduleNotifications and logout assign eventId before calling
        // it.
        return Db.count("launchers", "eventid == '" + eventId + "' AND moduletypeid", "43") > 0;
    }

    public boolean isInProgram() {
        // Counts persprog rows in the item's id column without an event filter.
        return Db.count("persprog", itemType.toString() + "id", itemId) > 0;
    }

    /**
     * Runs the normal toggle synchronously, then refreshes the sessions' "isfull" flags from the
     * server on a background thread and signals refreshHandler when done.
     */
    public void toggleWithRefresh(final View v, final Handler refreshHandler, Handler errorHandler, final ProgressDialog progressDialog) {
        // After this call, isInProgram reflects the new local state, which the thread checks
        // below.
        clickListener.onClick(v);
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("appid", AppLogger.appId));
                params.add(new BasicNameValuePair("eventid", eventId));

                String response = ImageUploader.post("myprogram/sessionAvailability", params, context);

                try {
                    JSONObject respJson = new JSONObject(response);

                    // Only a JSON reply with status 200 and a "data" array updates rows; any other
                    // reply leaves the sessions table as it was.
                    if (respJson.has("status") && 200 == respJson.getInt("status") && respJson.has("data")) {
                        JSONArray jarray = respJson.getJSONArray("data");

                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jo = jarray.getJSONObject(i);

                            String sessionId = jo.getString("id");
                            ContentValues cv = new ContentValues();
                            cv.put("isfull", jo.getString("isfull"));
                            // sqlEscapeString quotes the server's id so it can be placed directly
                            // into the where clause.
                            Db.update("sessions", cv, "id = " + DatabaseUtils.sqlEscapeString(sessionId));
                        }
                        // A toggle that removed the item queues its removal again; one that added
                        // it keeps the add that the click queued.
                        if (!isInProgram()) {
                            SyncManager.instance.enqueue("removepersprog", "persprog", itemId);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sent in every outcome, including a failed request or JSON parse, so the caller
                // can always refresh its view.
                refreshHandler.sendEmptyMessage(0);

            }
        }).start();
    }

    /**
     * Undoes saveNotificationPref for one session. For example, with EVENTS_7 = {a, b}, clearing a
     * leaves {b} and drops SESSIONS_a; clearing b afterwards removes EVENTS_7 and takes 7 out of
     * KEY_PP_EVENTS, removing that key once it is empty.
     */
    private void clearReminderPrefs(Context pContext, String pPPEventId, String pSesId) {
        SharedPreferences notifPrefs = pContext.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = notifPrefs.edit();

        Set<String> sessIds = notifPrefs.getStringSet("EVENTS_" + pPPEventId, new HashSet<String>());

        // A session id not in the event's set changes nothing, and any SESSIONS_ entry for it is
        // left in place.
        if(sessIds.contains(pSesId)) {
            sessIds.remove(pSesId);

            if(sessIds.isEmpty()) {
                prefEditor.remove("EVENTS_" + pPPEventId);

                Set<String> events = notifPrefs.getStringSet("KEY_PP_EVENTS", new HashSet<String>());
                if(events.contains(pPPEventId)) {
                    events.remove(pPPEventId);
                    if(events.isEmpty()) {
                        prefEditor.remove("KEY_PP_EVENTS");
                    } else {
                        prefEditor.putStringSet("KEY_PP_EVENTS", events);
                    }
                }

            } else {
                prefEditor.putStringSet("EVENTS_" + pPPEventId, sessIds);
            }

            prefEditor.remove("SESSIONS_" + pSesId);
        }

        // commit writes synchronously, so later reads in the same call chain see the update.
        prefEditor.commit();
    }

    /**
     * Creates the toggle cell under anchorView only when isAddable holds, wiring it to
     * clickListener and labelling it from the current state.
     */
    public void addButton() {
        if (isAddable()) {
            String text = buildButtonLabel();

            actionCell = ViewUtils.createActionCell(anchorView, text, clickListener, ViewUtils.createIconDrawable(context, R.drawable.icon_persprog, LocalizationUtils.Strings.getOverlayColor("actionImageOverlayColor")));

            actionCell.setBackgroundDrawable(ViewUtils.getBackgroundDrawable());
        }
    }

    /**
     * Schedules a reminder 15 minutes before the session start and records it in preferences,
     * returning early when the start date is missing, reminders are off, parsing fails or the
     * reminder time has already passed.
     */
    private void scheduleNotification(Context pContext, String pSessionId, String pEventId)  {
        DataRow session = Db.queryRow("sessions", "id", pSessionId);

        if(!session.hasValue("startdate")) {
            AppLogger.Debug.log(LOG_TAG, "Create notification : Session start time not available");
            return;
        }

        DataRow personalSettings = Db.queryRow("personalsettings", "eventid", pEventId);
        String isNotificationEnabled = personalSettings.getValue("allowlocalnotifications", "0");
        // Reminders are off when "allowlocalnotifications" is "0" or missing.
        if("0".equals(isNotificationEnabled)) {
            return;
        }

        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("title", LocalizationUtils.Strings.getString("session_title_detail"));
        serviceIntent.putExtra("id", pSessionId);
        serviceIntent.putExtra("clazz", Navigator.sessionClazz);

        // Tapping the reminder opens BaseActivity, which receives the session detail class name
        // and serviceIntent as "forwardIntent" to open the session.
        Intent itOpenSession = new Intent(pContext, BaseActivity.class);
        itOpenSession.putExtra("eventid", pEventId);
        itOpenSession.putExtra("clazz", ProgramActivities.SessionDetail.class.getCanonicalName());
        itOpenSession.putExtra("forwardIntent", serviceIntent);

        String sessStartDate = session.getValue("startdate");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        Date sessionDate;
        long timeStamp;

        DataRow eventRecord = Db.queryRow("events", "id", pEventId);
        String eventTimeZone = eventRecord.getValue("timezone");

        try {
            // Using Default Time Zone
            sessionDate = dateFormatter.parse(sessStartDate);
            timeStamp = sessionDate.getTime();
            AppLogger.Debug.log(LOG_TAG, "Session start time in Default : " + sessStartDate + " : " + dateFormatter.parse(sessStartDate));

            // When the event has a time zone, the same text is parsed again in that zone and
            // replaces the default result. For example, "… 09:00:00" in a zone two hours ahead of
            // the device yields a timestamp two hours earlier than the default parse.
            if(!StringUtils.isEmpty(eventTimeZone)) {

                // Using Event Time Zone
                dateFormatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
                dateFormatter.setTimeZone(TimeZone.getTimeZone(eventTimeZone));

                sessionDate = dateFormatter.parse(sessStartDate);
                timeStamp = sessionDate.getTime();
                AppLogger.Debug.log(LOG_TAG, "Session start time as per event time zone : " + eventTimeZone + " : " + sessionDate + " : " + timeStamp);
            }
        } catch (ParseException pe) {
            AppLogger.Debug.log(LOG_TAG, "Error while parsing date : " + pe.getMessage());
            return;
        }

        // Rejects a parse at or before the epoch, since such a time cannot be a real session
        // start.
        if(0 >= timeStamp) {
            AppLogger.Debug.log(LOG_TAG, "Error while creating notification : " + timeStamp);
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);

        // Offset in minutes; a start of 09:00 gives a reminder at 08:45.
        int notifMinuteInterval = -15;

        cal.add(Calendar.MINUTE, notifMinuteInterval);

        long now = System.currentTimeMillis();
        Date deviceDt = new Date(now);
        Date notificationDt = new Date(cal.getTimeInMillis());

        // Only a reminder still in the future is scheduled and recorded; a past one leaves no
        // SESSIONS_ entry, so verifyNotifications will try it again on each run.
        if(cal.getTimeInMillis() > now) {
            AppLogger.Debug.log(LOG_TAG, "Device Time : " + deviceDt + " : " + now + " : Notification Time : " + notificationDt + " : " + cal.getTimeInMillis());
            Notifications.schedule(pContext, itOpenSession, pSessionId, session.getValue("name"), String.format(LocalizationUtils.Strings.getString("persprog_alert_message_starts_15_android"), session.getValue("name")), R.drawable.icon, cal.getTimeInMillis());

            // The stored start date lets later checks detect a moved session by string comparison.
            saveNotificationPref(pContext, pEventId, pSessionId, sessStartDate);
        } else {
            AppLogger.Debug.log(LOG_TAG, "Device time is already passed for : " + pSessionId);
        }
    }

    /**
     * Adds the item through the server instead of the local toggle. When a same-time session
     * already in the program blocks the add, a dialog decides and registration happens only from
     * its Yes listener.
     */
    public void addToProgram(final View view, final Handler successHandler, final Handler errorHandler, final ProgressDialog progressDialog) {
        boolean allowRegistration = true;

        if (itemType == ItemType.session) {
            if (Db.getSettings("personalsettings").getValue("notallowparallelsessions", "0").equals("1")) {
                DataRow session = Db.queryRow("sessions", "id", itemId);
                String statement = String.format("SELECT sessions.id, persprog.mandatory FROM sessions INNER JOIN persprog ON persprog.sessionid == sessions.id WHERE sessions.startdate == '%1$s' AND sessions.enddate == '%2$s' ORDER BY persprog.mandatory +0 DESC", session.getValue("startdate"), session.getValue("enddate"));
                final List<DataRow> existing = Db.queryList(statement);
                if (existing.size() > 0) {
                    if (existing.get(0).getValue("mandatory", "0").equals("0")) {
                        BaseDialog.DialogButtonListener onYes = new BaseDialog.DialogButtonListener() {

                            @Override
                            public void onClick(View v, BaseDialog dialog) {
                                dialog.dismiss();
                                // The clashing session is removed locally before the new one is
                                // registered; registration success is not awaited first.
                                removeLocally(existing.get(0).getValue("id"), "session");
                                registerOnServer("register", successHandler, errorHandler, progressDialog);
                            }
                        };

                        BaseDialog.CancelListener onNo = new BaseDialog.CancelListener() {

                            @Override
                            public void onCancel(View v, BaseDialog dialog) {
                                dialog.dismiss();
                                if(progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        };

                        AlertDialogs.show(context, false, "", LocalizationUtils.Strings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), LocalizationUtils.Strings.getString("general_alert_button_yes"), LocalizationUtils.Strings.getString("general_alert_button_no"), onYes, onNo);
                        // The dialog listeners take over, so registration must not also run below.
                        allowRegistration = false;
                    } else {

                        // A mandatory clash ends the flow here, so the progress dialog has to be
                        // closed on this path.
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AlertDialogs.show(context, false, "", LocalizationUtils.Strings.getString("persprog_alert_message_already_scheduled_session"));
                        allowRegistration = false;
                    }
                }
            }
        }

        if (allowRegistration) {
            registerOnServer("register", successHandler, errorHandler, progressDialog);
        }
    }

    /**
     * Any url other than "register" does nothing.
     */
    private void registerOnServer(String url, final Handler successHandler, final Handler errorHandler, final ProgressDialog progressDialog) {
        if (url.equals("register")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The hash joins a fixed prefix, the sync key, the user id, the item type name
                    // and the item id; it is sent as "personalhash".
                    String personalHash = AuthKeyGenerator.generate("tcadm" + ProgramSync.getKey() + DeviceIdProvider.getUserId(context) + itemType + itemId);

                    boolean success = false;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("appid", AppLogger.appId));
                    params.add(new BasicNameValuePair("userid", DeviceIdProvider.getUserId(context)));
                    params.add(new BasicNameValuePair("externaluserid", ""));
                    params.add(new BasicNameValuePair("personalhash", personalHash));
                    params.add(new BasicNameValuePair("eventid", eventId));
                    params.add(new BasicNameValuePair("object", "session"));
                    params.add(new BasicNameValuePair("objectid", itemId));

                    String response = ImageUploader.post("myprogram/add", params, context);

                    // Success is any of three reply shapes: the text "true", a plain integer such
                    // as "42", or JSON with status 200.
                    if ("true".equals(response)) {
                        success = true;
                    } else {
                        try {
                            Integer.parseInt(response);
                            success = true;
                        } catch (Exception e) {
                            /* failed */
                        }

                    }

                    try {

                        JSONObject jobj = new JSONObject(response);

                        // A JSON status other than 200 records the server's "error" text; a reply
                        // that is not JSON leaves registrationError unchanged.
                        if (jobj.has("status") && 200 != jobj.getInt("status")) {
                            registrationError = jobj.getString("error");
                        }

                        if (jobj.has("status") && 200 == jobj.getInt("status")) {
                            success = true;
                        }

                    } catch (Exception e) {

                    }

                    // On success the persprog row is written here, with attendeeid stored as the
                    // text "null" when no attendee id exists.
                    if (success) {
                        String attendeeId = DeviceIdProvider.getAttendeeId(context);

                        ContentValues values = new ContentValues();

                        values.put(itemType.toString() + "id", itemId);
                        values.put("eventid", eventId);
                        values.put("attendeeid", attendeeId == null ? "null" : attendeeId);
                        Db.insert("persprog", values);
                    }


                    // The availability refresh runs whether or not registration succeeded, so
                    // "isfull" flags reflect the server after either outcome.
                    List<NameValuePair> availabilityParams = new ArrayList<NameValuePair>();
                    availabilityParams.add(new BasicNameValuePair("appid", AppLogger.appId));
                    availabilityParams.add(new BasicNameValuePair("eventid", eventId));

                    String availabilityResponse = ImageUploader.post("myprogram/sessionAvailability", availabilityParams, context);

                    try {
                        JSONObject respJson = new JSONObject(availabilityResponse);

                        if (respJson.has("status") && 200 == respJson.getInt("status") && respJson.has("data")) {
                            JSONArray jarray = respJson.getJSONArray("data");

                            for (int i = 0; i < jarray.length(); i++) {
                                JSONObject jo = jarray.getJSONObject(i);

                                String sessionId = jo.getString("id");
                                ContentValues cv = new ContentValues();
                                cv.put("isfull", jo.getString("isfull"));
                                Db.update("sessions", cv, "id = " + DatabaseUtils.sqlEscapeString(sessionId));
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // On failure the error handler gets the message under
                    // "registrationErrorMessage" and the progress dialog is closed here; the
                    // success path leaves the dialog to the caller.
                    if (!success) {
                        Message msg = new Message();
                        Bundle msgData = new Bundle();
                        msgData.putString("registrationErrorMessage", registrationError);
                        msg.setData(msgData);
                        errorHandler.sendMessage(msg);

                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        // The reminder is scheduled before the success signal and the sync
                        // enqueue, all on the background thread.
                        scheduleNotification(context, itemId, eventId);

                        successHandler.sendEmptyMessage(0);
                        SyncManager.instance.enqueue("addpersprog", "persprog", itemId);
                    }

                }
            }).start();
        }
    }

    /**
     * Deletes by the column of this instance's type, using the id given; the itemType parameter is
     * only passed on to ProgramSync.
     */
    private void removeLocally(String itemId, String itemType) {
        Db.delete("persprog", this.itemType.toString() + "id", itemId);
        if (this.itemType == ItemType.session) {
            // Reminder cleanup uses the instance's eventId, so preference sets are cleared under
            // that event.
            cancelNotification(context, eventId, itemId);
        }
        ProgramSync.removeRemote(context, eventId, itemType, itemId);
    }

    /**
     * Inserts this instance's item, shows the added message, schedules a reminder for sessions,
     * then calls ProgramSync.addRemote with the given type string.
     */
    private void addLocally(String itemType) {
        String attendeeId = DeviceIdProvider.getAttendeeId(context);

        ContentValues values = new ContentValues();
        values.put(this.itemType.toString() + "id", itemId);
        values.put("eventid", eventId);
        values.put("attendeeid", attendeeId == null ? "null" : attendeeId);
        Db.insert("persprog", values);

        AlertDialogs.show(context, false, "", String.format(buildAddedMessage(), getLauncherTitle()));
        if (this.itemType == ItemType.session) {
            scheduleNotification(context, itemId, eventId);
        }
        ProgramSync.addRemote(context, eventId, itemType, itemId);
    }

    /**
     * Lists the distinct program sessions of an event, leaving out meetings; the event id is
     * appended to the SQL unquoted.
     */
    private List<DataRow> queryPersonalSessions(String pEventId) {
        String sql = "select distinct sessions.id, sessions.startdate, sessions.name "
                + "from persprog join sessions on persprog.sessionid = sessions.id "
                + " where sessions.meeting != 1 AND sessions.eventid ==" + pEventId;

        return Db.queryList(sql);
    }

    /**
     * Verify if the notifications scheduled correctly. re-schedule if required.
     */
    public void verifyNotifications(Context pContext, String pPPEventId) {
        // Reschedules each program session whose stored start date is missing or differs from the
        // table. For example, a stored "… 09:00:00" against "… 10:00:00" cancels the old reminder
        // and schedules a new one.
        SharedPreferences notifPrefs = pContext.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);

        List<DataRow> PPSessions = queryPersonalSessions(pPPEventId);

        if (null != PPSessions && !PPSessions.isEmpty()) {
            AppLogger.Debug.log(LOG_TAG, "Verify PP sessions");

            for (DataRow session : PPSessions) {
                // Rows lacking an id or start date are skipped, since neither a pref key nor a
                // reminder time can be built.
                if(session.hasValue("id") && session.hasValue("startdate")) {
                    String sessStartDate = notifPrefs.getString("SESSIONS_" + session.getValue("id"), "");
                    if(StringUtils.isEmpty(sessStartDate) || !sessStartDate.equals(session.getValue("startdate"))) {
                        AppLogger.Debug.log(LOG_TAG, "Verify : Rescheduling session : " + session.getValue("id") + " : " + session.getValue("name"));

                        cancelNotification(pContext, pPPEventId, session.getValue("id"));

                        scheduleNotification(pContext, session.getValue("id"), pPPEventId);
                    }
                }
            }
        } else {
            AppLogger.Debug.log(LOG_TAG, "Verify : PP sessions not available : " + pPPEventId);
        }
    }

    /**
     * Cancel the reminder notification of a session and clear its stored preferences.
     */
    private void cancelNotification(Context pContext, String pPPEventId, String pSessionId) {
        // The start date is parsed in the device's default zone only; the event time zone is not
        // applied here.
        DataRow session = Db.queryRow("sessions", "id", pSessionId);
        if(!session.hasValue("startdate")) {
            AppLogger.Debug.log(LOG_TAG, "Cancel notification : Session start time not available");
            return;
        }

        Intent serviceInt = new Intent(pContext, BaseActivity.class);
        serviceInt.putExtra("title", LocalizationUtils.Strings.getString("session_title_detail"));
        serviceInt.putExtra("id", pSessionId);
        serviceInt.putExtra("clazz", Navigator.sessionClazz);

        String sessStartDate = session.getValue("startdate");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        // If parsing fails, sessionDate stays the current time, so the cancel time becomes now
        // minus 15 minutes and the preference cleanup still runs.
        Date sessionDate = new Date();
        try {
            sessionDate = dateFormatter.parse(sessStartDate);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(sessionDate);

        int notifMinuteInterval = -15;

        cal.add(Calendar.MINUTE, notifMinuteInterval);

        Notifications.cancel(pContext, serviceInt, pSessionId, session.getValue("name"), String.format(LocalizationUtils.Strings.getString("persprog_alert_message_starts_15_android"), session.getValue("name")), R.drawable.icon, cal.getTimeInMillis());

        // Preferences are cleared after every cancel, so a following scheduleNotification stores
        // the new start date.
        clearReminderPrefs(pContext, pPPEventId, pSessionId);
    }

    /**
     * Persist the Personal Program Event, Session IDs and Session Start Date & Time.
     * If there are Sessions for the Event already scheduled, the current session ID
     * will be added to the Set
     *
     * @param pSesStartDate String representation of Session start Date & Time
     */
    private void saveNotificationPref(Context pContext, String pPPEventId, String pSesId, String pSesStartDate) {
        // Adds the event to KEY_PP_EVENTS and the session to EVENTS_<event>, committing both
        // together.
        SharedPreferences notifPrefs = pContext.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = notifPrefs.edit();

        Set<String> events = notifPrefs.getStringSet("KEY_PP_EVENTS", new HashSet<String>());

        if(!events.contains(pPPEventId)) {
            events.add(pPPEventId);
            prefEditor.putStringSet("KEY_PP_EVENTS", events);
        }

        Set<String> sessions = notifPrefs.getStringSet("EVENTS_" + pPPEventId, new HashSet<String>());

        // SESSIONS_<id> is written only when the session is new to the event's set; a session
        // already listed keeps its earlier date, which is why rescheduling cancels (clearing
        // prefs) before scheduling again.
        if(!sessions.contains(pSesId)) {
            sessions.add(pSesId);
            prefEditor.putStringSet("EVENTS_" + pPPEventId, sessions);

            prefEditor.putString("SESSIONS_" + pSesId, pSesStartDate);
        }

        prefEditor.commit();
    }

    /**
     * Re-schedule the notifications for the Personal Program Events. Re-schedule only for the
     * Personal Program Event Ids persisted in the shared preference or the given Event ID, and only
     * for sessions whose start date is persisted.
     *
     * @param pPPEventId ID of the Personal Program Event. Can be empty to read from the shared preference file
     * @param pForce     re-schedule even if there is no change to Date & Time of notifications already scheduled
     */
    public void rescheduleNotifications(Context pContext, String pPPEventId, boolean pForce) {
        // Walks each tracked event or the one given, skipping events whose module is disabled, and
        // reschedules only sessions that already have a stored start date.
        SharedPreferences notifPrefs = pContext.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);

        Set<String> eventIds = new HashSet<String>();
        if(StringUtils.isEmpty(pPPEventId)) {
            // A copy: cancelling a reminder in the loop below changes the stored set.
            eventIds = new HashSet<String>(notifPrefs.getStringSet("KEY_PP_EVENTS", eventIds));
        } else {
            eventIds.add(pPPEventId);
        }

        // An empty id with no stored events ends here; nothing is scheduled.
        if(eventIds.isEmpty()) {
            AppLogger.Debug.log(LOG_TAG, "Reschedule : No event found");
            return;
        }

        for(String ppEventId : eventIds) {
            // Assign this event ID to read the Module Enable/Disable status.
            eventId = ppEventId;

            if(!isModuleEnabled()) {
                AppLogger.Debug.log(LOG_TAG, "Reschedule : PP module is not enabled : " + ppEventId);
                continue;
            }

            List<DataRow> PPSessions = queryPersonalSessions(ppEventId);

            if (null != PPSessions && !PPSessions.isEmpty()) {
                AppLogger.Debug.log(LOG_TAG, "Rescheduling PP sessions");

                for (DataRow session : PPSessions) {
                    if(session.hasValue("id") && session.hasValue("startdate")) {
                        // Sessions without a SESSIONS_ entry are left alone; verifyNotifications
                        // is the method that schedules those.
                        if(notifPrefs.contains("SESSIONS_" + session.getValue("id"))) {
                            String sessStartDate = notifPrefs.getString("SESSIONS_" + session.getValue("id"), "");

                            // pForce reschedules even when the stored and current dates match; an
                            // empty stored date is never rescheduled.
                            if(!StringUtils.isEmpty(sessStartDate) && (pForce || !sessStartDate.equals(session.getValue("startdate")))) {
                                AppLogger.Debug.log(LOG_TAG, "Rescheduling session : " + session.getValue("id") + " : " + session.getValue("name"));

                                cancelNotification(pContext, ppEventId, session.getValue("id"));

                                scheduleNotification(pContext, session.getValue("id"), ppEventId);
                            }
                        }
                    }
                }
            } else {
                AppLogger.Debug.log(LOG_TAG, "Reschedule : PP sessions not available : " + ppEventId);
            }
        }
    }

    /**
     * Remove existing notifications for the Personal Program sessions of the given event.
     */
    public void logout(Context pContext, String pEventId) {
        // Assign the Event ID to read the Module Enable / Disable status.
        eventId = pEventId;

        // With the module disabled, no reminders are cancelled and preferences stay as they are.
        if(!isModuleEnabled()) {
            AppLogger.Debug.log(LOG_TAG, "Logout : PP module is not enabled : " + pEventId);
            return;
        }

        // Cancels reminders only for sessions still in the persprog table; preference entries for
        // sessions no longer there are not touched.
        List<DataRow> PPSessions = queryPersonalSessions(pEventId);
        if (null != PPSessions && !PPSessions.isEmpty()) {
            AppLogger.Debug.log(LOG_TAG, "Logout PP sessions");
            SharedPreferences notifPrefs = pContext.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);

            for (DataRow session : PPSessions) {
                if(session.hasValue("id") && session.hasValue("startdate")) {
                    // Cancel the Notification only if the record exists in Shared Preference file.
                    if(notifPrefs.contains("SESSIONS_" + session.getValue("id"))) {
                        AppLogger.Debug.log(LOG_TAG, "Removing notification for session : " + session.getValue("id"));
                        cancelNotification(pContext, pEventId, session.getValue("id"));
                    }
                }
            }
        } else {
            AppLogger.Debug.log(LOG_TAG, "Logout : PP sessions not available : " + pEventId);
        }
    }
}
