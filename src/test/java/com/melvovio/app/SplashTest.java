/*
 * Robolectric tests of how Splash routes the app at startup. Before each test a local
 * BackendServer starts, ApiRequest is pointed at it and location permissions are granted;
 * afterwards the static URL and Loopd flag are reset. launch replaces any running Splash and runs
 * the main looper 2 s ahead, next and awaitNext read the activities started, and screen names each
 * one's destination. Tests steer Splash through stored rows and settings, update broadcasts,
 * UpdateService commands and the backend's handlers and flags.
 */
package com.melvovio.app;

import static com.melvovio.app.TestApp.row;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.loopdcontainer.LoopdWizardActivity;
import com.melvovio.app.modules.launcher.ActivateAccountActivity;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.service.UpdateService;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LoopdSupport;
import com.melvovio.mkeventsmysg.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Destinations are compared by class name, as they may arrive in the clazz extra rather than
     * the component.
     */
    private static final String CHAT = "com.melvovio.app.modules.chat.ConversationFragment";
    private static final String HOME = "com.melvovio.app.modules.tabs.TabsFragment";

    /**
     * A new instance per test, so every test gets a freshly reset app.
     */
    private final TCApplication app = TestApp.reset();
    private BackendServer backend;
    private ActivityController<Splash> controller;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0);
        ApiRequest.baseUrl = backend.baseUrl();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
    }

    @After
    public void stopBackend() {
        // Static state is cleared so it does not leak into the next test.
        ApiRequest.baseUrl = null;
        LoopdSupport.supported = false;
        backend.stop();
    }

    /** Launches Splash (destroying the previous one) and lets its 2 s delay pass. */
    private Splash launch(Intent intent) {
        if (controller != null) {
            // Only one Splash is kept alive at a time.
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(Splash.class, intent.setClass(app, Splash.class)).setup();
        idle(2000);
        return controller.get();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock, running what is posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** The next activity started, permission dialogs left out. */
    private Intent next() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    private Intent awaitNext() {
        // A one-element array lets the lambda hand the found intent out.
        Intent[] started = {null};
        TestApp.waitFor(() -> (started[0] = next()) != null);
        return started[0];
    }

    private static String screen(Intent intent) {
        return intent.hasExtra("clazz") ? intent.getStringExtra("clazz") : intent.getComponent().getClassName();
    }

    /** An app with one event, updated long ago or just now, with a sign-in client id or none. */
    private void storeApp(String clientId, boolean fresh) {
        // Each row call passes column and value pairs; a null client id stores an app without one.
        row("app", "id", "1", "apptypeid", "2", "oidcclientid", clientId);
        row("events", "id", "100", "name", "Spring Summit");
        // A lastupdate of 0 makes the data look long stale; the current time makes it fresh.
        DeviceInfo.putSetting(app, "lastupdate", fresh ? String.valueOf(System.currentTimeMillis()) : "0");
    }

    private void update(String... booleanExtras) {
        Intent update = new Intent(app.getPackageName() + ".update").putExtra("eventid", "100").putExtra("eventId", "100");
        for (String extra : booleanExtras) {
            // A leading ! stores the extra as false, e.g. "!updatingEvent" puts
            // updatingEvent=false, while "startnext" puts startnext=true.
            update.putExtra(extra.replace("!", ""), !extra.startsWith("!"));
        }
        app.sendBroadcast(update);
        // Runs the broadcast's delivery on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the latest dialog that shows the text, or null. */
    private static View dialogView(String text) {
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void aFirstStartUpdatesSignsInAndRestartsThroughThePickerToTheEventsHome() throws Exception {
        // A stored user id, expected to be cleared once sign-in completes.
        DeviceInfo.putSetting(app, "userid", "previous-user");
        Splash splash = launch(new Intent());
        Intent update = shadowOf(app).getNextStartedService();
        // The service Splash asked for is run by hand, since Robolectric only records the start.
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        Intent page = awaitNext();
        // Hands the sign-in page's result back to Splash as if the page had finished.
        shadowOf(splash).receiveResult(page, Activity.RESULT_OK, StartApp.browse(page));
        Intent picker = awaitNext();
        assertEquals(SplashPicker.class.getName(), screen(picker));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, picker.getFlags());
        assertFalse(DeviceInfo.getSetting(app, "accesstoken").isEmpty());
        assertEquals("", DeviceInfo.getSetting(app, "userid"));
        // Each triple is table, column and value; after the update exactly one matching row must
        // exist.
        for (String[] filled : new String[][]{{"messagingsettings", "eventid", "100"}, {"registrant", "id", "55"}, {"launchers", "moduletypeid", "43"},
                {"featuresettings", "key", "chat_launcher_1"}, {"sessions", "id", "503"}, {"personalsettings", "eventid", "100"}}) {
            assertEquals(filled[0], 1, AnalyticsTracker.Db.count(filled[0], filled[1], filled[2]));
        }

        // Picking event 100 in SplashPicker must restart Splash with that event id.
        Robolectric.buildActivity(SplashPicker.class, picker.putExtra("eventid", "100")).setup();
        Intent restart = next();
        assertEquals(Splash.class.getName(), screen(restart));
        assertEquals("100", restart.getStringExtra("eventid"));
        launch(restart);
        // Extra time so the restarted Splash gets to start the event's home.
        idle(3000);
        Intent home = awaitNext();
        assertEquals(HOME, screen(home));
        assertEquals("Spring Summit", home.getStringExtra("title"));
    }

    @Test
    public void aLoopdeventsLinkOpensTheScreenItResolvesTo() {
        // The link's id carries over as the id extra, and Splash finishes.
        Splash splash = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("loopdevents://conversation?id=7")));
        Intent opened = next();
        assertEquals(CHAT, screen(opened));
        assertEquals("7", opened.getStringExtra("id"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withLoopdTheAccessCodeScreenOpensWhenEventsAreStoredOrLocationIsGrantedElseTheWizard() {
        // Three cases: no permission and no events open the wizard; fine location alone, or a
        // stored event with no permission, open the access code screen.
        LoopdSupport.supported = true;
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        launch(new Intent().putExtra("eventid", "100"));
        Intent wizard = next();
        assertEquals(LoopdWizardActivity.class.getName(), screen(wizard));
        assertEquals("100", wizard.getStringExtra("eventid"));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        launch(new Intent());
        assertEquals(LoopdAccessCodeActivity.class.getName(), screen(next()));

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        row("events", "id", "100");
        launch(new Intent());
        assertEquals(LoopdAccessCodeActivity.class.getName(), screen(next()));
    }

    @Test
    public void aClickedNotificationOpensItsEventsConversationButAMessageWithoutEventStopsOnTheSplash() {
        Splash stopped = launch(new Intent().putExtra("notificationClicked", true).putExtra("messageid", "9"));
        // Without an eventid nothing is started and Splash stays open.
        assertNull(next());
        assertFalse(stopped.isFinishing());

        // With an eventid, that event is selected and the conversationId becomes the chat's id
        // extra.
        launch(new Intent().putExtra("notificationClicked", true).putExtra("eventid", "100").putExtra("conversationId", "5"));
        assertEquals("100", EventManager.getInstance().getEventId());
        Intent chat = next();
        assertEquals(CHAT, screen(chat));
        assertEquals("5", chat.getStringExtra("id"));
        assertTrue(chat.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void startupAsksForLocationAndUpdatesWhenDueElseWithoutDataShowsUnable() {
        // A Splash destroyed before its 2 s delay must not start UpdateService.
        Robolectric.buildActivity(Splash.class).setup().pause().stop().destroy();
        idle(2000);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Splash splash = launch(new Intent());
        // 244 is the request code Splash uses for its location request, answered again below.
        assertEquals(244, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(app.getPackageName() + ".update")));
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Stale stored data also starts an update.
        storeApp(null, false);
        launch(new Intent());
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AnalyticsTracker.db.getDatabase().delete("events", null, null);
        // No events and no network: the unable view shows, its label being the raw key since no
        // localization was loaded.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Splash offline = launch(new Intent());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.unable).getVisibility());
        assertEquals("splash_label_unable_to_connect", ((TextView) offline.findViewById(R.id.unable_to_connect_label)).getText().toString());
    }

    @Test
    public void theUpdateBroadcastRoutesByItsExtras() {
        storeApp(null, false);
        launch(new Intent().putExtra("linktomodule", "path:launcherId:7/home"));
        // While updatingEvent is true, startnext starts nothing.
        update("updatingEvent");
        update("startnext");
        idle(100);
        assertNull(next());
        update("!updatingEvent");
        update("startnext");
        // Once it is false, startnext opens the home, carrying launcherId 7 from the linktomodule
        // path.
        Intent home = awaitNext();
        assertEquals(HOME, screen(home));
        assertEquals("7", home.getStringExtra("launcherid"));

        launch(new Intent());
        // passwordRecovery alone goes straight to Login for the event.
        update("passwordRecovery");
        Intent login = next();
        assertEquals(Login.class.getName(), screen(login));
        assertEquals("100", login.getStringExtra("eventid"));

        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Splash asking = launch(new Intent());
        // Without location permission the update broadcast waits until the permission result with
        // code 244 arrives, even an empty one.
        update();
        assertNull(next());
        asking.onRequestPermissionsResult(244, new String[0], new int[0]);
        assertEquals(Login.class.getName(), screen(next()));

        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        launch(new Intent());
        // Backend start flags make the update end on ActivateAccountActivity, carrying
        // passwordRecovery.
        backend.setStartFlag("activate", true);
        backend.setStartFlag("passwordRecovery", true);
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        Intent activate = awaitNext();
        assertEquals(ActivateAccountActivity.class.getName(), screen(activate));
        assertEquals("100", activate.getStringExtra("eventid"));
        assertTrue(activate.getBooleanExtra("passwordRecovery", false));
    }

    @Test
    public void aCancelledSignInShowsTheRetryDialogWhoseButtonSignsInAgain() {
        // A client id with fresh data makes Splash open the sign-in page straight away.
        storeApp("events-app", true);
        Splash splash = launch(new Intent());
        Intent page = awaitNext();
        // A cancelled sign-in result brings up the retry dialog; its button reopens the same page.
        shadowOf(splash).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertNotNull(dialogView("splashscreen_error_oidc_cancelled"));
        dialogView("splashscreen_error_try_again").performClick();
        assertEquals(page.getData(), awaitNext().getData());
    }

    @Test
    public void aConnectionErrorRetriesOnceSilentlyThenShowsTheRetryDialog() {
        // Every configuration request fails, so the retries can be counted.
        backend.handle("oidc/configuration", params -> {
            throw new IllegalStateException("down");
        });
        storeApp("events-app", true);
        launch(new Intent());
        assertNotNull(dialogView("general_alert_message_please_check_your_connection"));
        // Exactly two requests: the first plus one silent retry before the dialog.
        assertEquals(2, backend.requests("oidc/configuration").size());
    }
}
