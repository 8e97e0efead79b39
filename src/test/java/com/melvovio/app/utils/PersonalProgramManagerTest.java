/*
 * Tests PersonalProgramManager: its add/remove button, the persprog rows written on click, the
 * reminders it schedules 15 minutes before a session starts, the sync to the backend, clash
 * handling and rescheduling across time zones. JUnit builds a new instance for each test, so the
 * field initialisers reset the app and build the activity and services before setUp runs. setUp
 * makes UTC the default zone and starts a backend. It selects event 100 and seeds that event with
 * a "My program" launcher, local notifications turned on, the texts the button and dialogs use,
 * and session 501 two days ahead. tearDown clears baseUrl, stops the server and restores the zone
 * that was the default before the test.
 */
package com.melvovio.app.utils;

import static com.melvovio.app.TestApp.row;
import static com.melvovio.app.TestApp.values;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TestApp;
import com.melvovio.app.utils.AnalyticsTracker.Db;
import com.melvovio.app.utils.PersonalProgramManager.ItemType;

import backend.BackendServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonalProgramManagerTest {

    /**
     * This is read while the field initialisers run, before setUp switches to UTC, so tearDown can
     * restore the zone the test started with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * TestApp.reset() runs here so it comes before the activity, the alarm service and the
     * preferences below, which are all taken from the reset app.
     */
    private final TCApplication app = TestApp.reset();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout anchor = new LinearLayout(activity);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf(alarmManager);
    private final SharedPreferences reminders = app.getSharedPreferences("PREFERENCE_PP_NOTIFICATION", Context.MODE_PRIVATE);
    /**
     * This is computed before setUp changes the default zone, but inDays formats with an explicit
     * UTC formatter, so the value does not depend on that change.
     */
    private final String start = inDays(2);
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = BackendServer.start(0);
        ApiRequest.baseUrl = server.baseUrl();
        EventManager.getInstance().selectEvent(app, "100");
        row("events", "id", "100");
        row("launchers", "eventid", "100", "moduletypeid", "43", "title", "My program");
        row("personalsettings", "eventid", "100", "allowlocalnotifications", "1");
        text("persprog_label_add_android", "Add to %s");
        text("persprog_label_remove_android", "Remove from %s");
        text("persprog_alert_message_session_item_added_android", "Added to %s");
        session("501", start);
    }

    @After
    public void tearDown() {
        ApiRequest.baseUrl = null;
        server.stop();
        TimeZone.setDefault(zone);
    }

    private static void set(String table, String column, String value, String where, String id) {
        // Builds a single "column = ?" clause; for example, set("sessions", "isfull", "1", "id",
        // "501") sets isfull on session 501 only.
        Db.update(table, values(column, value), where + " = ?", id);
    }

    private static void text(String key, String text) {
        row("localization", "key", key, "value", text);
        // Load runs again after each insert, so texts added inside a test (as in the clash test)
        // are picked up as well as those from setUp.
        LocalizationUtils.load();
    }

    private static void session(String id, String start) {
        // The meeting flag "0" marks an ordinary session; a session with "1" gets no button (see
        // session 504).
        row("sessions", "id", id, "eventid", "100", "name", "Session " + id, "startdate", start, "enddate", start + "+1h", "meeting", "0");
    }

    private static SimpleDateFormat format(String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format;
    }

    private static String inDays(int days) {
        // The L makes the multiplication use long arithmetic, so large day counts cannot overflow
        // int; inDays(2) is now plus 172800000 ms, formatted in UTC, and inDays(-1) gives a start
        // in the past.
        return format("UTC").format(System.currentTimeMillis() + days * 86400000L);
    }

    private List<Long> alarmTimes() {
        return alarms.getScheduledAlarms().stream().map(alarm -> alarm.triggerAtTime).collect(Collectors.toList());
    }

    private static List<Long> reminderAt(String start, String zone) throws Exception {
        // The expected reminder is the start time parsed in the given zone minus 900000 ms, which
        // is 15 minutes. The same text parsed in Asia/Tokyo gives an instant nine hours earlier
        // than when it is parsed in UTC.
        return singletonList(format(zone).parse(start).getTime() - 15 * 60000);
    }

    private PersonalProgramManager manager(String sessionId) {
        return new PersonalProgramManager(activity, anchor, ItemType.session, sessionId, "100");
    }

    /** The action cell that the manager adds to the anchor. */
    private TextView button(PersonalProgramManager manager) {
        manager.addButton();
        // addButton appends its cell to the anchor, so the newest cell is the last child.
        return (TextView) anchor.getChildAt(anchor.getChildCount() - 1);
    }

    /** The latest dialog's content: its message (child 0) and row of buttons (child 1). */
    private static ViewGroup dialog() {
        // The dialog's own layout is the first child of the window's content view.
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String message() {
        return ((TextView) dialog().getChildAt(0)).getText().toString();
    }

    private static String inProgram(String sessionId) {
        // The tests use assertNull on this for sessions that are not in the program, so it yields
        // null when no persprog row matches.
        return Db.queryRow("persprog", "sessionid", sessionId).getValue("sessionid");
    }

    @Test
    public void theButtonIsAddedForAddableSessionsAndFollowsTheProgram() {
        PersonalProgramManager manager = manager("501");
        TextView cell = button(manager);
        assertEquals("Add to My program", cell.getText().toString());
        // The row is inserted directly, not through a click, which shows that updateButtonText
        // reads the program from the database again.
        row("persprog", "eventid", "100", "sessionid", "501");
        manager.updateButtonText();
        assertEquals("Remove from My program", cell.getText().toString());

        // Session 504 is a meeting, so addButton adds nothing and the anchor still holds only
        // 501's cell.
        row("sessions", "id", "504", "eventid", "100", "meeting", "1");
        manager("504").addButton();
        assertEquals(1, anchor.getChildCount());
    }

    @Test
    public void aClickAddsTheSessionWithItsReminderAndAnotherRemovesIt() throws Exception {
        TextView cell = button(manager("501"));
        cell.performClick();
        assertEquals("501", inProgram("501"));
        assertEquals("Added to My program", message());
        assertEquals(reminderAt(start, "UTC"), alarmTimes());
        // The backend call and the sync queue are handled asynchronously, so the test waits until
        // the add request has arrived and the queue is empty.
        TestApp.waitFor(() -> server.requests("myprogram/add").size() == 1 && Db.count("syncqueue") == 0);
        assertEquals("501", server.requests("myprogram/add").get(0).get("objectid"));
        assertEquals("addpersprog", server.requests("sync/changes").get(0).get("action"));

        // The reminder goes off; a tap opens the session.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper runs the work the alarm broadcast queued there, which posts the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification's content intent, started as a BaseActivity, must open the detail
        // fragment for session 501.
        BaseActivity screen = Robolectric.buildActivity(BaseActivity.class, shadowOf(reminder.contentIntent).getSavedIntent()).setup().get();
        Fragment detail = screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(detail instanceof ProgramActivities.SessionDetail);
        assertTrue(((TextView) ((ViewGroup) detail.getView()).getChildAt(0)).getText().toString().startsWith("Session 501"));

        // The second click on the same cell takes the session out again, cancels its alarm and
        // deletes its SESSIONS_501 preference.
        cell.performClick();
        assertNull(inProgram("501"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(reminders.contains("SESSIONS_501"));
        TestApp.waitFor(() -> server.requests("myprogram/remove").size() == 1 && Db.count("syncqueue") == 0);
        assertEquals("removepersprog", server.requests("sync/changes").get(1).get("action"));
    }

    @Test
    public void registrationAndAvailabilityGoThroughTheBackend() throws Exception {
        List<String> outcomes = new ArrayList<>();
        // Both handlers record on the main looper; the error handler stores the
        // registrationErrorMessage string from the message bundle, which may be null.
        Handler success = new Handler(Looper.getMainLooper(), message -> outcomes.add("done"));
        Handler error = new Handler(Looper.getMainLooper(), message -> outcomes.add(message.getData().getString("registrationErrorMessage")));
        // The backend reports session 502 as full, so the error handler gets its text, no persprog
        // row is written and isfull is saved as "1".
        session("502", inDays(1));

        manager("502").addToProgram(anchor, success, error, null);
        TestApp.waitFor(() -> outcomes.size() == 1);
        assertEquals("This session is full", outcomes.get(0));
        assertNull(inProgram("502"));
        assertEquals("1", Db.queryRow("sessions", "id", "502").getValue("isfull"));

        manager("501").addToProgram(anchor, success, error, null);
        TestApp.waitFor(() -> outcomes.size() == 2);
        assertEquals("done", outcomes.get(1));
        assertEquals("501", inProgram("501"));
        assertEquals(reminderAt(start, "UTC"), alarmTimes());

        set("sessions", "isfull", "1", "id", "501");
        manager("501").toggleWithRefresh(anchor, success, error, null);
        assertNull(inProgram("501"));
        TestApp.waitFor(() -> outcomes.size() == 3);
        assertEquals("0", Db.queryRow("sessions", "id", "501").getValue("isfull"));
        // The second toggle adds 501 again, so the last change sent to sync/changes is
        // addpersprog.
        manager("501").toggleWithRefresh(anchor, success, error, null);
        TestApp.waitFor(() -> outcomes.size() == 4 && Db.count("syncqueue") == 0);
        List<java.util.Map<String, String>> changes = server.requests("sync/changes");
        assertEquals("addpersprog", changes.get(changes.size() - 1).get("action"));

        // An unreachable backend is an error too.
        ApiRequest.baseUrl = "http://127.0.0.1:1/api/";
        manager("501").addToProgram(anchor, success, error, null);
        TestApp.waitFor(() -> outcomes.size() == 5);
        assertNull(outcomes.get(4));
    }

    @Test
    public void remindersAreKeptInStepWithThePreferences() throws Exception {
        // The persprog row is inserted directly, so no alarm exists until verifyNotifications
        // schedules it.
        row("persprog", "eventid", "100", "sessionid", "501");
        PersonalProgramManager manager = manager("501");
        manager.verifyNotifications(app, "100");
        assertEquals(reminderAt(start, "UTC"), alarmTimes());
        // The preference under SESSIONS_<id> holds the start string that the reminder was built
        // from.
        assertEquals(start, reminders.getString("SESSIONS_501", null));

        String moved = inDays(3);
        set("sessions", "startdate", moved, "id", "501");
        // The empty event id reschedules every event, as the comment further down describes; the
        // moved start date produces a new alarm time and a new stored value.
        manager.rescheduleNotifications(app, "", false);
        assertEquals(reminderAt(moved, "UTC"), alarmTimes());
        assertEquals(moved, reminders.getString("SESSIONS_501", null));

        // A lost alarm (as after a restart) comes back only when forced.
        alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
        // Without force, nothing is set back; with force, the alarm is scheduled again at the
        // moved time.
        manager.rescheduleNotifications(app, "100", false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        manager.rescheduleNotifications(app, "100", true);
        assertEquals(reminderAt(moved, "UTC"), alarmTimes());

        // After logout, no alarms are left and every reminder preference is gone.
        manager.logout(app, "100");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(reminders.getAll().isEmpty());

        // Another event's reminder is set in that event's time zone; rescheduling every event
        // cancels and sets each event's last reminder again.
        row("events", "id", "200", "timezone", "Asia/Tokyo");
        row("launchers", "eventid", "200", "moduletypeid", "43");
        row("personalsettings", "eventid", "200", "allowlocalnotifications", "1");
        row("sessions", "id", "601", "eventid", "200", "startdate", start, "meeting", "0");
        row("persprog", "eventid", "200", "sessionid", "601");
        manager.verifyNotifications(app, "200");
        assertEquals(reminderAt(start, "Asia/Tokyo"), alarmTimes());
        manager.verifyNotifications(app, "100");
        manager.rescheduleNotifications(app, "", true);
        // One alarm for each event, one for 501 and one for 601, after all of them are cancelled
        // and set again.
        assertEquals(2, alarmTimes().size());
    }

    @Test
    public void aClashAtTheSameTimesAsksToReplaceOrRefusesWhenMandatory() {
        text("persprog_alert_message_already_scheduled_session_delete_prev", "Replace?");
        text("persprog_alert_message_already_scheduled_session", "Already scheduled");
        set("personalsettings", "notallowparallelsessions", "1", "eventid", "100");
        session("502", start);
        session("503", start);
        row("persprog", "eventid", "100", "sessionid", "501");

        button(manager("502")).performClick();
        assertEquals("Replace?", message());
        assertNull(inProgram("502"));
        ViewGroup buttons = (ViewGroup) dialog().getChildAt(1);
        // The last child of the button row is the confirming one, so the click replaces 501 with
        // 502.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick(); // yes
        assertNull(inProgram("501"));
        assertEquals("502", inProgram("502"));

        set("persprog", "mandatory", "1", "sessionid", "502");
        button(manager("503")).performClick();
        assertEquals("Already scheduled", message());
        assertNull(inProgram("503"));
    }

    @Test
    public void remindersFollowTheEventTimeZoneAndSkipPastStarts() throws Exception {
        set("events", "timezone", "Asia/Tokyo", "id", "100");
        // Session 503 started a day ago, so it gets neither an alarm nor a preference; only 501's
        // reminder, worked out in Tokyo time, is set.
        session("503", inDays(-1));
        row("persprog", "eventid", "100", "sessionid", "501");
        row("persprog", "eventid", "100", "sessionid", "503");
        manager("501").verifyNotifications(app, "100");
        assertEquals(reminderAt(start, "Asia/Tokyo"), alarmTimes());
        assertFalse(reminders.contains("SESSIONS_503"));
    }
}
