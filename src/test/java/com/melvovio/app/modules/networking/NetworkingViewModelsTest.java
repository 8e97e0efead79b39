/*
 * Exercises ContactViewModel, DiscoverViewModel and DownloadContactViewModel against a
 * BackendServer, using presenter implementations that add one text token per call to a single
 * shared list. Tests assert on that list joined by said(), which checks both the order and the
 * content of presenter calls. setUp resets the app and starts the server, points ApiRequest at it
 * and stores a device id. It also selects event 100, grants fine location and builds the
 * FragmentActivity the view models are given. post() replays event codes through a view model's
 * LiveData and compares each one with its expected call string, clearing the list between codes.
 */
package com.melvovio.app.modules.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.MutableLiveData;
import backend.BackendServer;
import com.melvovio.app.TCApplication;
import com.melvovio.app.TestApp;
import com.melvovio.app.modules.networking.helper.ContactPresenter;
import com.melvovio.app.modules.networking.helper.ContactRepository;
import com.melvovio.app.modules.networking.helper.DiscoverPresenter;
import com.melvovio.app.modules.networking.helper.ServiceResponse;
import com.melvovio.app.modules.networking.view.viewmodel.BaseViewModel;
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel;
import com.melvovio.app.modules.networking.view.viewmodel.DiscoverViewModel;
import com.melvovio.app.modules.networking.view.viewmodel.DownloadContactViewModel;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceInfo;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.TCObject;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The networking view models against the backend stand-in, with the screens' presenters recording each call. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingViewModelsTest {

    /**
     * C is the message key for a lost connection and W the key for any other failure; the expected
     * strings below are built from them.
     */
    private static final String C = "general_alert_message_please_check_your_connection";
    private static final String W = "general_alert_message_something_wrong";

    private BackendServer server;
    private TCApplication app;
    private FragmentActivity screen;
    /**
     * Both presenters write to this list, so one list shows the order of calls across them; tests
     * clear it before each step they check.
     */
    private final List<String> calls = new ArrayList<>();

    private final ContactPresenter contacts = new ContactPresenter() {
        public void onFileSaved(File file) { calls.add("saved"); }
        // The two-argument overload records the flag after the key (e.g. C + " true"), while the
        // one-argument overload records the key alone; the expected strings use this to tell the
        // overloads apart.
        public void showMessage(String key, boolean isSuccess) { calls.add(key + " " + isSuccess); }
        public void showMessage(String key) { calls.add(key); }
        public void showLoading() { calls.add("loading"); }
        public void hideProgress() { calls.add("hide"); }
        // Records the sort key and the row count, e.g. "SORT_DEFAULT 1" for one cached row.
        public void showContacts(String sortKey, List<DataRow> rows) { calls.add(sortKey + " " + rows.size()); }
        public void showPermissionState(boolean hasPermission) { calls.add("permission " + hasPermission); }
        public void showContactDeleted(DataRow contact) { calls.add("deleted " + contact.getString("name")); }
        public void showRequestCancelled(DataRow contact) { calls.add("cancelled " + contact.getString("name")); }
    };

    private final DiscoverPresenter discover = new DiscoverPresenter() {
        public void showMessage(String message, boolean action) { calls.add(message + " " + action); }
        public void showMessage(String message) { calls.add(message); }
        public void onRequestSent(TCObject contact) { calls.add("sent " + contact.getString("name")); }
        public void onRequestAccepted(TCObject contact) { calls.add("accepted " + contact.getString("name")); }
        public void onRequestFailed(TCObject contact) { calls.add("failed " + contact.getString("name")); }
    };

    @Before
    public void setUp() throws Exception {
        app = TestApp.reset();
        server = BackendServer.start(0);
        ApiRequest.baseUrl = server.baseUrl();
        DeviceInfo.putSetting(app, "deviceid", "seed-device");
        EventManager.getInstance().selectEvent(app, "100");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ApiRequest.baseUrl = null;
        server.stop();
    }

    private ContactViewModel contactViewModel() {
        ContactViewModel vm = new ContactViewModel(app);
        // Each view model gets the same activity and presenter, so all of its presenter calls land
        // in calls.
        vm.attachPresenter(screen, contacts);
        return vm;
    }

    private DiscoverViewModel discoverViewModel() {
        DiscoverViewModel vm = new DiscoverViewModel(app);
        vm.bind(screen, discover);
        return vm;
    }

    /**
     * Returns the first row whose "name" column equals name, and fails with that name as the
     * message when none matches. The bound T extends DataRow lets it return DataRow or TCObject
     * rows.
     */
    private static <T extends DataRow> T named(List<T> rows, String name) {
        for (T row : rows) {
            if (name.equals(row.getString("name"))) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    private String said() {
        return String.join(", ", calls);
    }

    /** Posts each code (as a ServiceResponse when data is given) and checks what the presenter was told. */
    private void post(MutableLiveData<Object> events, String[][] mapped, Object data) {
        for (String[] code : mapped) {
            calls.clear();
            // With null data the bare code string is posted; otherwise the code is wrapped in a
            // ServiceResponse that carries the data.
            events.setValue(data == null ? code[0] : new ServiceResponse(code[0], data));
            // The code is the assertion message, so a failure names the mapping that broke. An
            // expected "" means the code must reach no presenter method.
            assertEquals(code[0], code[1], said());
        }
    }

    @Test
    public void contactsAreLoadedWithTheLocationCountedAddedAndDeleted() throws Exception {
        ContactViewModel vm = contactViewModel();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Only the latitude is set, and the contacts request later carries it as "52.5".
        here.setLatitude(52.5);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        vm.refresh();
        // The assertions below read the request and counts once the loading call has been
        // recorded.
        TestApp.waitFor(() -> calls.contains("loading"));
        assertEquals("52.5", server.requests("networking/contacts").get(0).get("latitude"));
        // There are three contacts in all, and at least one of them is a pending request.
        assertEquals(3, vm.getTotalContactCount());
        assertTrue(vm.hasPendingRequests());

        DataRow ada = named(vm.getAllContacts(), "Lovelace");
        // Adding a contact to the device's contacts applies a batch of five operations to the
        // contacts provider, and the third one carries the email address.
        vm.addContact(ada);
        List<ContentProviderOperation> batch = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(5, batch.size());
        assertTrue(batch.get(2).toString().contains("ada@example.org"));

        // Deleting an accepted contact reports deleted, and deleting a pending one reports a
        // cancelled request. Both leave the list, so the count goes from 3 to 1.
        vm.deleteContact(ada);
        vm.deleteContact(named(vm.getAllContacts(), "Turing"));
        TestApp.waitFor(() -> calls.contains("deleted Lovelace") && calls.contains("cancelled Turing"));
        assertEquals(1, vm.getTotalContactCount());

        // After releaseResources, this view model's list no longer follows its repository.
        // Refreshing through that repository for another view model fills the other one, while
        // this list keeps the same object.
        vm.refreshView(true);
        vm.releaseResources();
        Object shown = vm.getContactListLiveData().getValue();
        // repository is a private field of BaseViewModel, so reflection is used to reach it.
        Field repository = BaseViewModel.class.getDeclaredField("repository");
        repository.setAccessible(true);
        ContactViewModel other = new ContactViewModel(app);
        ((ContactRepository) repository.get(vm)).refreshContacts(other);
        TestApp.waitFor(() -> other.getContactCount().getValue() != null);
        assertSame(shown, vm.getContactListLiveData().getValue());
    }

    @Test
    public void aLocationArrivingAfterThePresenterIsClearedIsDropped() {
        ContactViewModel vm = contactViewModel();
        vm.refresh();
        // The presenter is cleared before the location fix arrives, so the fix is not used and the
        // next fetch sends no latitude.
        vm.clearPresenter();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        vm.fetchContactsWithLoading();
        // There are two contacts requests, one from refresh and one from the later fetch; only the
        // second is checked.
        TestApp.waitFor(() -> server.requests("networking/contacts").size() == 2);
        assertNull(server.requests("networking/contacts").get(1).get("latitude"));
    }

    @Test
    public void refreshViewShowsLoadingCachedContactsOrThePermissionState() {
        ContactViewModel vm = contactViewModel();
        // With a network, refreshView(true) only shows loading.
        vm.refreshView(true);
        assertEquals("loading", said());

        // With no network and no cached contacts, the presenter instead gets
        // showPermissionState(false).
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        calls.clear();
        vm.refreshView(true);
        assertEquals("permission false", said());

        // A cached contact row for event 100 makes refreshView(false) show loading, then the one
        // cached row under SORT_DEFAULT, then loading again and the connection message with true.
        ContentValues row = new ContentValues();
        row.put("eventid", "100");
        AnalyticsTracker.Db.insert("contact", row);
        calls.clear();
        vm.refreshView(false);
        assertEquals("loading, SORT_DEFAULT 1, loading, " + C + " true", said());
    }

    @Test
    public void everyContactEventCodeReachesThePresenterAsMapped() {
        // Each code is posted bare. OTHER shows that a code outside the mapping reaches no
        // presenter method.
        post(contactViewModel().getEvents(), new String[][] {
                {"DOWNLOAD_REGISTRANT_SUCCESS", "loading"},
                {"ERROR_DOWNLOAD_REGISTRANT_INTERNET_UNAVAILABLE", C + " true"},
                {"ERROR_DOWNLOAD_REGISTRANT_UNKNOWN", W + " true"},
                {"ERROR_DISCOVER_CONTACT_FOR_EVENT_INTERNET_UNAVAILABLE", "hide, " + C},
                {"ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT", "hide, networking_msg_no_contact_discover"},
                {"ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN", "hide, " + W},
                {"ERROR_CONTACT_DELETE_UNKNOWN", W},
                {"ERROR_CONTACT_DELETE_INTERNET_UNAVAILABLE", C + " false"},
                {"ERROR_CANCEL_REQUEST_UNKNOWN", W},
                {"ERROR_CANCEL_REQUEST_INTERNET_UNAVAILABLE", C + " false"},
                {"ERROR_EXPORT_TO_EMAIL", W},
                {"ERROR_UNKNOWN", W},
                {"OTHER", ""}}, null);
    }

    @Test
    public void aSelectedContactsRequestIsAcceptedWhenPendingElseSent() {
        DiscoverViewModel vm = discoverViewModel();
        // Pending contacts come back grouped in a map keyed by a letter; here the pending contact
        // is under "H".
        vm.requestPendingList();
        TestApp.waitFor(() -> vm.getPendingContacts().getValue() != null);
        assertEquals("Hopper", vm.getPendingContacts().getValue().get("H").get(0).getString("name"));
        assertTrue(vm.hasPendingRequests());

        TCObject katherine = named(vm.getContactList(), "Johnson");
        // Selecting a pending contact accepts its request, and selecting one that is not pending
        // sends a request. Selecting the same contact a third time gives W followed by
        // onRequestFailed for it.
        vm.onContactSelected(named(vm.getContactList(), "Hopper"));
        TestApp.waitFor(() -> calls.size() == 1);
        vm.onContactSelected(katherine);
        TestApp.waitFor(() -> calls.size() == 2);
        assertEquals("accepted Hopper, sent Johnson", said());
        vm.onContactSelected(katherine);
        TestApp.waitFor(() -> calls.size() == 4);
        assertEquals(W + ", failed Johnson", String.join(", ", calls.subList(2, 4)));

        // unbind removes two observers from the activity's lifecycle. While unbound, events reach
        // no presenter, and binding again restores delivery.
        LifecycleRegistry lifecycle = (LifecycleRegistry) screen.getLifecycle();
        int observers = lifecycle.getObserverCount();
        vm.unbind(lifecycle);
        assertEquals(observers - 2, lifecycle.getObserverCount());
        calls.clear();
        vm.getEvents().setValue("ERROR_UNKNOWN");
        assertEquals("", said());
        vm.bind(screen, discover);
        calls.clear();
        vm.getEvents().setValue("ERROR_UNKNOWN");
        assertEquals(W, said());
    }

    @Test
    public void modeTwoSwitchesToTheBadgeCallsListAndMessages() throws Exception {
        DiscoverViewModel vm = discoverViewModel();
        vm.requestAcceptedList();
        TestApp.waitFor(() -> vm.getAcceptedContacts().getValue() != null);
        // In the default mode, the accepted contacts are keyed under "L" alone.
        assertEquals("[L]", vm.getAcceptedContacts().getValue().keySet().toString());
        // In mode 2, requestAcceptedList queries networking/discover with source=badge and sets
        // the badge count; the contact list then starts with the badge's contact.
        vm.setMode(2);
        vm.requestAcceptedList();
        TestApp.waitFor(() -> vm.getBadgeCount().getValue() != null);
        assertEquals("badge", server.requests("networking/discover").get(1).get("source"));
        assertEquals("Turing", vm.getContactList().get(0).getString("name"));
        // acceptContactRequest in mode 2 makes no presenter call. After switching to mode 1, it
        // accepts the pending contact, and that accept is the only call recorded.
        vm.acceptContactRequest();
        vm.setMode(1);
        vm.acceptContactRequest();
        TestApp.waitFor(() -> calls.size() == 1);
        assertEquals("accepted Hopper", said());

        String[] badge = {"ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE", "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"};
        // Outside mode 2 the badge error codes stay silent, while ERROR_UNKNOWN is reported in any
        // mode. In mode 2 the badge codes give the connection message with false, or the generic
        // message.
        post(vm.getEvents(), new String[][] {{badge[0], ""}, {badge[1], ""}, {"ERROR_UNKNOWN", W}}, null);
        vm.setMode(2);
        post(vm.getEvents(), new String[][] {{badge[0], C + " false"}, {badge[1], W}}, null);
        String failed = ", failed Turing";
        // Request results carry the contact in a ServiceResponse. Success codes report sent or
        // accepted, and failures report the message first, then onRequestFailed for that contact.
        post(vm.getEvents(), new String[][] {
                {"ERROR_SENT_REQUEST_SUCCESS", "sent Turing"},
                {"ERROR_ACCEPT_REQUEST_SUCCESS", "accepted Turing"},
                {"ERROR_SENT_REQUEST_UNKNOWN", W + failed},
                {"ERROR_SENT_REQUEST_INTERNET_UNAVAILABLE", C + " false" + failed},
                {"ERROR_ACCEPT_REQUEST_UNKNOWN", W + failed},
                {"ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE", C + " false" + failed}},
                new TCObject(new JSONObject("{\"name\": \"Turing\"}")));
    }

    @Test
    public void downloadContactViewModelReleasesTheBoundPresenter() throws Exception {
        DownloadContactViewModel download = new DownloadContactViewModel(app);
        download.bind(contacts);
        // release() clears the weak reference to the bound presenter, which the test reads through
        // the private contactPresenter field.
        download.release();
        Field reference = DownloadContactViewModel.class.getDeclaredField("contactPresenter");
        reference.setAccessible(true);
        assertNull(((WeakReference<?>) reference.get(download)).get());
    }
}
