/*
 * Drives the contact requests card screen and the networking settings screen through BaseActivity,
 * which is launched with the screen's class name in the "clazz" extra. Each test runs against a
 * BackendServer started with port 0, whose recorded requests show what each answer sent. Before
 * each test, setup points ApiRequest.baseUrl at that server and selects event 100; teardown clears
 * the URL and stops the server. Helpers open a screen, tap or swipe the top card and then advance
 * the main looper one second so the card animations finish. Other helpers read back the first
 * recorded request for an endpoint, or rebuild a screen's view through the back stack.
 */
package com.melvovio.app.modules.contactrequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TestApp;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.views.LoopdSwipeAdapterView;
import com.melvovio.mkeventsmysg.R;

import backend.BackendServer;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact requests and networking settings screens, opened as the app opens them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingScreensTest {

    /**
     * JUnit makes a new instance for every test method, so TestApp.reset() runs once per test and
     * no test sees another test's application state.
     */
    private final TCApplication app = TestApp.reset();
    private BackendServer server;
    /**
     * Set by open(), so helpers and assertions always use the most recently opened screen; opening
     * another screen in the middle of a test replaces it.
     */
    private Activity activity;

    @Before
    public void start() throws Exception {
        server = BackendServer.start(0);
        // Every ApiRequest the screens make goes to this server; tests that point the field
        // elsewhere set it back before they need the server again.
        ApiRequest.baseUrl = server.baseUrl();
        EventManager.getInstance().selectEvent(app, "100");
    }

    @After
    public void stop() {
        // The field is static and outlives the test, so it is cleared before the server it names
        // is stopped.
        ApiRequest.baseUrl = null;
        server.stop();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the fragment named
     * in "clazz" is shown the way a normal launch shows it.
     */
    private Activity open(Class<?> screen) {
        activity = Robolectric.buildActivity(BaseActivity.class, new Intent(app, BaseActivity.class)
                .putExtra("clazz", screen.getName())).setup().get();
        return activity;
    }

    /** Leaves the screen for another on the back stack and comes back to it, so its view is made anew. */
    private void recreateView() {
        // The empty Fragment replaces the screen in android.R.id.content on a back stack entry,
        // and executePendingTransactions applies it, so the old view is torn down before the pop
        // restores the screen with a new view.
        FragmentManager screens = ((FragmentActivity) activity).getSupportFragmentManager();
        screens.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        screens.executePendingTransactions();
        screens.popBackStackImmediate();
    }

    private LoopdSwipeAdapterView cards() {
        LoopdSwipeAdapterView cards = open(ContactRequestsFragment.class).findViewById(R.id.contactRequestsView);
        // The cards arrive from the server asynchronously, so this waits for a top card before any
        // test reads it.
        TestApp.waitFor(() -> cards.getSelectedView() != null);
        return cards;
    }

    /** Taps the view on the top card, then runs the card's animation to its end. */
    private static void tap(LoopdSwipeAdapterView cards, int id) {
        cards.getSelectedView().findViewById(id).performClick();
        // idleFor moves the paused main looper's clock on one second and runs every message and
        // animation frame due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void swipe(LoopdSwipeAdapterView cards, float dx) {
        // Synthesises a drag along y = 10 from x = 100 to x = 100 + dx, at event times 0, 10 and
        // 20 ms. For example, dx = 200 ends at x = 300 and dx = -200 ends at x = -100. The tests
        // show that a 20 pixel drag leaves the card in place, while 200 pixels either way answers
        // it.
        cards.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String answered(String endpoint) {
        // The answer is sent asynchronously, so this waits until the endpoint has a recorded
        // request. It returns "requestid/registrantid" of the first request, e.g. "11/501" for the
        // first card's accept.
        TestApp.waitFor(() -> !server.requests(endpoint).isEmpty());
        Map<String, String> request = server.requests(endpoint).get(0);
        return request.get("requestid") + "/" + request.get("registrantid");
    }

    @Test
    public void pendingRequestsShowAsCardsAndTheButtonsAnswerThem() {
        LoopdSwipeAdapterView cards = cards();
        // The first pending request fills the top card with a name, a profile line and three
        // interest views.
        assertEquals("Ada Lovelace", text(cards.getSelectedView(), R.id.tvName));
        assertEquals("Engineer at Analytical Engines", text(cards.getSelectedView(), R.id.tvProfile));
        assertEquals(3, ((ViewGroup) cards.getSelectedView().findViewById(R.id.flInterests)).getChildCount());
        tap(cards, R.id.ivConnect);
        // Accepting sends request 11 for registrant 501. It also sets the KEY_RESULT extra of the
        // activity result to RESULT_REFRESH.
        assertEquals("11/501", answered("contactrequest/accept"));
        assertEquals("RESULT_REFRESH", shadowOf(activity).getResultIntent().getStringExtra("KEY_RESULT"));

        assertEquals("Grace Hopper", text(cards.getSelectedView(), R.id.tvName));
        // A request with no profile line and no interests keeps those views INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, cards.getSelectedView().findViewById(R.id.tvProfile).getVisibility());
        assertEquals(View.INVISIBLE, cards.getSelectedView().findViewById(R.id.flInterests).getVisibility());
        tap(cards, R.id.ivDecline);
        assertEquals("12/502", answered("contactrequest/deny"));
        // Once no card is left, the "you are set" view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewYouAreSet).getVisibility());

        // Reopening the screen reaches the same empty state once its own load finishes.
        open(ContactRequestsFragment.class);
        TestApp.waitFor(() -> activity.findViewById(R.id.viewYouAreSet).getVisibility() == View.VISIBLE);
    }

    @Test
    public void skipLeavesARequestUnansweredAndSwipesAnswerLikeTheButtons() {
        LoopdSwipeAdapterView cards = cards();
        // Skip moves on to the next card with no button answer.
        tap(cards, R.id.tvSkip);
        assertEquals("Grace Hopper", text(cards.getSelectedView(), R.id.tvName));
        tap(cards, R.id.tvSkip);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewYouAreSet).getVisibility());
        // After both skips, the rebuilt view loads cards again, so skipped requests are offered
        // once more.
        recreateView();
        LoopdSwipeAdapterView recreated = activity.findViewById(R.id.contactRequestsView);
        TestApp.waitFor(() -> recreated.getSelectedView() != null);

        cards = cards();
        // A 20 pixel drag is too short to answer, so the first card stays on top.
        swipe(cards, 20);
        assertEquals("Ada Lovelace", text(cards.getSelectedView(), R.id.tvName));
        // A right swipe accepts the first card and a left swipe denies the second, which records
        // the same requests as the connect and decline buttons.
        swipe(cards, 200);
        swipe(cards, -200);
        assertEquals("11/501", answered("contactrequest/accept"));
        assertEquals("12/502", answered("contactrequest/deny"));
    }

    @Test
    public void failedRequestsShowTheirMessage() {
        LoopdSwipeAdapterView cards = cards();
        // Requests now go to an unreachable address, so the accept ends in the generic error
        // toast.
        ApiRequest.baseUrl = "http://127.0.0.1:1/api/";
        tap(cards, R.id.ivConnect);
        TestApp.waitFor(() -> "general_alert_message_something_wrong".equals(ShadowToast.getTextOfLatestToast()));

        // The URL is restored before a fresh screen is opened, so that screen's cards can load.
        ApiRequest.baseUrl = server.baseUrl();
        cards = cards();
        // With no active network, the decline shows the connection toast at once, so no wait is
        // needed before the assertion.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(cards, R.id.ivDecline);
        assertEquals("general_alert_message_please_check_your_connection", ShadowToast.getTextOfLatestToast());

        // Opening the screen with no network shows a dialog instead of cards. The first child of
        // the dialog's layout holds the message, and the first view of the second child finishes
        // the activity when clicked.
        open(ContactRequestsFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup dialog = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("general_alert_message_please_check_your_connection", ((TextView) dialog.getChildAt(0)).getText().toString());
        ((ViewGroup) dialog.getChildAt(1)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSettingsShowTheStoredStateAndAToggleSyncsDiscoverable() {
        // Both settings are stored as "1" before opening, so both switches start checked and the
        // interest row is visible.
        DeviceInfo.putSetting(app, "discoverable", "1");
        DeviceInfo.putSetting(app, "autosync", "1");
        AnalyticsTracker.db.getDatabase().execSQL("INSERT INTO note (id, status) VALUES ('1', '100')");
        open(NetworkingSettingFragment.class);
        CompoundButton discoverable = activity.findViewById(R.id.switchDiscoverable);
        CompoundButton interests = activity.findViewById(R.id.switchShowInterest);
        assertTrue(discoverable.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewInterestSetting).getVisibility());
        assertTrue(interests.isChecked());
        // Turning the interest switch off writes "0" to the autosync setting.
        interests.performClick();
        assertEquals("0", DeviceInfo.getSetting(app, "autosync"));

        // Turning discoverable off shows a progress dialog while the change is sent. After the
        // dialog closes, the request carries discoverable=0 and the stored setting matches it.
        discoverable.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestApp.waitFor(() -> !progress.isShowing());
        assertEquals("0", server.requests("networking/discoverable").get(0).get("discoverable"));
        assertEquals("0", DeviceInfo.getSetting(app, "discoverable"));
    }

    @Test
    public void aFailedSyncShowsItsToastAndFlipsTheSwitchBackWithoutSyncingAgain() {
        // With no settings stored, discoverable starts off and the interest row is GONE.
        open(NetworkingSettingFragment.class);
        assertEquals(View.GONE, activity.findViewById(R.id.viewInterestSetting).getVisibility());
        recreateView();
        // The switch is looked up after recreateView, so the test drives the rebuilt view.
        CompoundButton discoverable = activity.findViewById(R.id.switchDiscoverable);
        // From here on, every discoverable request throws on the server, so the sync started by
        // the click fails.
        server.handle("networking/discoverable", params -> {
            throw new IllegalStateException("down");
        });
        discoverable.performClick();
        TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("general_alert_message_something_wrong", ShadowToast.getTextOfLatestToast());
        // The failed sync shows the generic toast and flips the switch back to unchecked.
        assertFalse(discoverable.isChecked());

        // With no network the toggle fails before any request is made. The switch flips back, and
        // the count of discoverable requests stays at the one failed call.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        discoverable.performClick();
        TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("general_alert_message_please_check_your_connection", ShadowToast.getTextOfLatestToast());
        assertFalse(discoverable.isChecked());
        assertEquals(1, server.requests("networking/discoverable").size());

        // Leaving the view while the progress dialog is showing dismisses that dialog.
        open(NetworkingSettingFragment.class);
        ((CompoundButton) activity.findViewById(R.id.switchDiscoverable)).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        recreateView();
        assertFalse(progress.isShowing());
    }
}
