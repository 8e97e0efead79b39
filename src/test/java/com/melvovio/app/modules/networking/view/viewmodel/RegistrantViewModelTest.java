/*
 * Checks RegistrantViewModel's note storage, note upload and registrant lookups against a
 * BackendServer, with registrant 501 of event 100 stored in the database before each test. One
 * test follows a note from creation through upload, reading back and editing. The other follows a
 * note whose upload fails until scheduleSync is called for its guid.
 */
package com.melvovio.app.modules.networking.view.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvovio.app.TCApplication;
import com.melvovio.app.TestApp;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;

import backend.BackendServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrantViewModelTest {

    /**
     * Field initialisers run in order for every test instance, so app is reset before the view
     * model is built on it.
     */
    private final TCApplication app = TestApp.reset();
    private final RegistrantViewModel viewModel = new RegistrantViewModel(app);
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = BackendServer.start(0);
        ApiRequest.baseUrl = server.baseUrl();
        EventManager.getInstance().selectEvent(app, "100");
        AnalyticsTracker.db.getDatabase().execSQL("INSERT INTO registrant (id, eventid, firstname, name) VALUES ('501', '100', 'Ada', 'Lovelace')");
    }

    @After
    public void stop() {
        ApiRequest.baseUrl = null;
        server.stop();
    }

    @Test
    public void aNoteIsStoredUnderTheNextIdUploadedAndReadBack() {
        // With notes "9" and "10" stored, the new id is "11", one above the largest id compared as
        // a number. Compared as text, "9" sorts after "10" and the next id would have been "10".
        AnalyticsTracker.db.getDatabase().execSQL("INSERT INTO note (id, status) VALUES ('9', '200'), ('10', '200')");
        assertEquals("11", viewModel.createNote("501", "Met at the booth", "g1"));
        TestApp.waitFor(() -> !viewModel.hasPendingSync());
        Map<String, String> uploaded = server.requests("note/save").get(0);
        // The upload sends type "registrant" and the registrant's full name, while the stored note
        // reads back with type "registrants" and status "200".
        assertEquals("registrant", uploaded.get("type"));
        assertEquals("Ada Lovelace", uploaded.get("name"));
        DataRow note = viewModel.getNote("501", "g1").getValue();
        assertEquals("registrants", note.get("type"));
        assertEquals("Met at the booth", note.get("text"));
        assertEquals("200", note.get("status"));
        assertEquals("g1", viewModel.getGuid("501"));

        // Saving under the existing id 11 updates that note instead of adding one, so the table
        // still holds three notes.
        assertEquals("11", viewModel.saveRegistrant("501", "11", "Edited", "g1"));
        assertEquals(3, AnalyticsTracker.Db.count("note"));
        // A lookup with a null guid still finds registrant 501's note.
        assertEquals("Edited", viewModel.getNote("501", null).getValue().get("text"));

        assertEquals("Lovelace", viewModel.getRegistrant("100", "501").getValue().get("name"));
        assertEquals("Ada", viewModel.fetchRegistrant("501").get("firstname"));
    }

    @Test
    public void aNoteWhoseUploadFailedStaysPendingUntilMarkedSynced() {
        // Uploads fail from here on. With no notes stored, the first id is "1".
        ApiRequest.baseUrl = "http://127.0.0.1:1/api/";
        assertEquals("1", viewModel.createNote("501", "Call back", "g2"));
        // hasPendingSync clears once the failed attempt ends, but the note stays pending upload.
        // scheduleSync for its guid then clears hasPendingUpload even though the URL still fails.
        TestApp.waitFor(() -> !viewModel.hasPendingSync());
        assertTrue(viewModel.hasPendingUpload());
        viewModel.scheduleSync("g2");
        TestApp.waitFor(() -> !viewModel.hasPendingUpload());
    }
}
