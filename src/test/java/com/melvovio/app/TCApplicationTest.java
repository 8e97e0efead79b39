/*
 * Tests TCApplication's process-wide behaviour: the locale taken from a stored setting, the
 * first-launch record, and routing of bus messages to the receiving screen or a toast. It also
 * covers cache cleanup and the clear timer on process lifecycle events, and building PubNub
 * clients per event. JUnit builds one instance per test method, so the field initialiser resets
 * the app's statics against the current Robolectric application before each test. The default
 * Locale is JVM-wide, so restoreLocale puts back the value captured before the test.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.melvovio.app.modules.messaging.views.fragments.MessageReceiver;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AuthKeyGenerator;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.EventBus;
import com.melvovio.app.utils.MessageEvent;
import com.melvovio.app.utils.PrefsStore;
import com.melvovio.mkeventsmysg.R;
import com.pubnub.api.PubNub;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TCApplicationTest {

    /**
     * Runs once per test method, because each method gets a new instance.
     */
    private final TCApplication app = TestApp.reset();
    /**
     * Captured before any test changes the JVM-wide default.
     */
    private final Locale locale = Locale.getDefault();

    /** A screen that shows messages itself. */
    public static class ReceivingFragment extends Fragment implements MessageReceiver {
        String received;

        @Override
        public void onMessage(String message, Object data) {
            received = message;
        }
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void aStoredLanguageChangesTheLocale() {
        DeviceInfo.putSetting(app, "language", "de");
        // With a stored language of "de" and a null configuration, both the JVM default and the
        // app's resource configuration are expected to switch to German.
        TCApplication.updateLocale(app, null);
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void theFirstLaunchIsStoredOnceAndNeverOverwritten() throws Exception {
        String key = app.getString(R.string.barcode);
        // Reads the store and key the app writes. A non-empty value shows that app creation has
        // already recorded the first launch.
        String first = PrefsStore.getString(app, "QXBw", key, "");
        assertFalse(first.isEmpty());
        // recordFirstLaunch is private, so it is called by reflection. The planted "1000" must
        // survive the call, which shows an existing value is never overwritten.
        java.lang.reflect.Method record = TCApplication.class.getDeclaredMethod("recordFirstLaunch");
        record.setAccessible(true);
        PrefsStore.putString(app, "QXBw", key, "1000");
        record.invoke(app);
        assertEquals("1000", PrefsStore.getString(app, "QXBw", key, ""));
    }

    @Test
    public void aPostedMessageReachesTheReceivingScreenElseAToast() {
        // BaseActivity hosts the fragment named by the clazz extra; setup brings it to the resumed
        // state.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class,
                new Intent(app, BaseActivity.class).putExtra("clazz", ReceivingFragment.class.getName())).setup();
        ReceivingFragment screen = (ReceivingFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        post("Saved");
        assertEquals("Saved", screen.received);

        // Once the receiving fragment is removed, the same kind of message is expected to fall
        // back to a toast.
        controller.get().getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
        post("Sent");
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());

        // While the activity is paused no toast is shown, so the latest toast is still "Sent".
        controller.pause();
        post("Not shown");
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
    }

    private static void post(String message) {
        // Delivery may hop threads, so post idles the looper until it is idle or five seconds have
        // passed. It then sleeps 100 ms for late deliveries and idles once more.
        EventBus.bus.getDefault().post(new MessageEvent(message));
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < deadline && !shadowOf(Looper.getMainLooper()).isIdle());
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interruption becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onStartCleansOnlyWithNothingPendingAndALeaveAndComebackKeepsTheTimer() throws Exception {
        // The generated adapter calls the app's lifecycle-annotated methods directly, with no
        // owner and no call logger.
        TCApplication_LifecycleAdapter adapter = new TCApplication_LifecycleAdapter(app);
        File temp = new File(app.getCacheDir(), "picked.jpg");
        assertTrue(temp.createNewFile());
        // A non-null pendingData counts as unsent input, so ON_START must leave the cached file in
        // place.
        TCActivity.pendingData = new Bundle();
        TCActivity.pendingData.putString("message", "draft");
        adapter.callMethods(null, Lifecycle.Event.ON_START, false, null);
        assertTrue(temp.exists());

        TCActivity.pendingData = null;
        // From here the test expects the timer to survive pause and resume and to be cancelled by
        // stop. The next start must then delete the cached file and run a timer again.
        app.startSession();
        adapter.callMethods(null, Lifecycle.Event.ON_PAUSE, false, null);
        adapter.callMethods(null, Lifecycle.Event.ON_RESUME, false, null);
        assertTrue(timerRuns());
        adapter.callMethods(null, Lifecycle.Event.ON_STOP, false, null);
        assertFalse(timerRuns());
        adapter.callMethods(null, Lifecycle.Event.ON_START, false, null);
        assertFalse(temp.exists());
        assertTrue(timerRuns());
        // As asserted above, ON_STOP cancels the timer, so no timer is left running after the
        // test.
        adapter.callMethods(null, Lifecycle.Event.ON_STOP, false, null);
    }

    /** Whether the clear timer takes tasks, as it does until it is cancelled. */
    private boolean timerRuns() throws Exception {
        // clearDataTimer is private, so it is read by reflection.
        java.lang.reflect.Field timer = TCApplication.class.getDeclaredField("clearDataTimer");
        timer.setAccessible(true);
        try {
            ((java.util.Timer) timer.get(app)).schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                }
            }, 600000);
            return true;
        } catch (IllegalStateException cancelled) {
            return false;
        }
    }

    @Test
    public void theChatClientIsBuiltFromTheEventsKeysAndRebuiltOnlyForAnotherChannel() {
        // e1 and e3 get keys such as sub-e1 and pub-e1, while e2 has a settings row with no keys
        // at all.
        addMessagingSettings("e1");
        addMessagingSettings("e3");
        ContentValues noKeys = new ContentValues();
        noKeys.put("eventid", "e2");
        AnalyticsTracker.Db.insert("messagingsettings", noKeys);

        TCApplication.initPubNub("e1");
        PubNub client = TCApplication.getPubNub();
        assertNotNull(client);
        String deviceId = DeviceInfo.getDeviceId(app);
        // The client's uuid is the device id, and its auth key is derived from that id.
        assertEquals(deviceId, client.getConfiguration().getUuid());
        assertEquals(AuthKeyGenerator.generate(deviceId), client.getConfiguration().getAuthKey());
        assertEquals("sub-e1", client.getConfiguration().getSubscribeKey());
        // Asking again for the same channel returns the very same client instance.
        assertSame(client, TCApplication.getPubNubForChannel("e1"));

        PubNub other = TCApplication.getPubNubForChannel("e3");
        // A different channel builds a new client from that event's keys.
        assertNotSame(client, other);
        assertEquals("sub-e3", other.getConfiguration().getSubscribeKey());

        // For an event without keys there is no client for e2, and the existing e3 client stays in
        // place.
        TCApplication.ensurePubNub("e2");
        assertNull(TCApplication.getPubNubForChannel("e2"));
        assertEquals("sub-e3", TCApplication.getPubNubForChannel("e3").getConfiguration().getSubscribeKey());
    }

    private static void addMessagingSettings(String eventId) {
        ContentValues values = new ContentValues();
        values.put("eventid", eventId);
        values.put("pubnubsubscribekey", "sub-" + eventId);
        values.put("pubnubpublishkey", "pub-" + eventId);
        AnalyticsTracker.Db.insert("messagingsettings", values);
    }
}
