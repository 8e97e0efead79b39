/*
 * Drives ApiRequest and ImageUploader against a local BackendServer that is started fresh for each
 * test. The static ApiRequest.baseUrl points at that server during a test and is cleared
 * afterwards. run() attaches a recording callback, executes the request and waits until either a
 * success or an error has been recorded. The tests check that answers arrive on the main looper
 * and that a progress dialog is shown and then dismissed. They also check that repeat
 * registrations reuse the same record and that an unknown endpoint surfaces its HTTP status.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import backend.BackendServer;
import java.util.Arrays;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    private BackendServer server;

    /** What a callback received: the answer or the error, and whether it ran on the main thread. */
    private static class Result extends ApiRequest.ApiCallback {
        JSONObject json;
        String error;
        boolean onMain;

        @Override
        protected void onSuccess(JSONObject json) {
            this.json = json;
            // Looper.myLooper() is null on a thread without a looper, so a callback delivered on a
            // worker thread leaves onMain false.
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onError(String error) {
            this.error = error;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Before
    public void startServer() throws Exception {
        com.melvovio.app.TestApp.reset();
        // Port 0 lets the server take any free port, and baseUrl() reports the address that was
        // actually bound.
        server = BackendServer.start(0);
        ApiRequest.baseUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        // baseUrl is static, so it is cleared before the server stops to keep later tests from
        // inheriting an address that points at a stopped server.
        ApiRequest.baseUrl = null;
        server.stop();
    }

    private Result run(ApiRequest request) throws InterruptedException {
        Result result = new Result();
        request.setCallback(result);
        request.execute();
        // The wait ends as soon as either field is set, so a callback that never fires leaves the
        // test stuck in waitFor.
        com.melvovio.app.TestApp.waitFor(() -> result.json != null || result.error != null);
        return result;
    }

    private ApiRequest register(String deviceId) {
        ApiRequest request = new ApiRequest(RuntimeEnvironment.getApplication(), "push/register");
        request.addParam("eventid", "200");
        request.addParam("deviceid", deviceId);
        // The token contains a space and an ampersand, and the assertion on the server side
        // confirms it arrives unchanged.
        request.addParam("token", "tok en&1");
        request.prepare();
        return request;
    }

    @Test
    public void registerAnswersOnTheMainThreadAndReportsDisabledRegistrations() throws Exception {
        ApiRequest request = register("device-a");
        ProgressDialog dialog = new ProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
        request.setProgressDialog(dialog);
        Result first = run(request);
        assertTrue(first.onMain);
        // The dialog passed in is the latest one shown, which proves the request showed it, and by
        // the time the callback ran it had been dismissed.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
        assertEquals("0", first.json.getString("isdisabled"));
        assertEquals("tok en&1", server.requests("push/register").get(0).get("token"));

        // After the server disables push for this device and event, registering again returns the
        // same id with isdisabled set to "1" instead of creating a new record.
        server.disablePush("200", "device-a");
        Result again = run(register("device-a"));
        assertEquals(first.json.getString("id"), again.json.getString("id"));
        assertEquals("1", again.json.getString("isdisabled"));
    }

    @Test
    public void unknownEndpointReachesOnError() throws Exception {
        Result result = run(new ApiRequest(RuntimeEnvironment.getApplication(), "no/such"));
        assertTrue(result.onMain);
        assertNull(result.json);
        // The error is also passed as the assertion message, so a failure prints what the callback
        // actually received.
        assertTrue(result.error, result.error.contains("404"));
    }

    @Test
    public void imageUploaderPostReturnsTheBody() {
        // The handler answers true only when the object param is "session". post() returns that
        // body as the string "true", and it returns null for a path the server does not know.
        server.handle("myprogram/add", params -> "session".equals(params.get("object")));
        List<NameValuePair> params = Arrays.asList(new BasicNameValuePair("object", "session"));
        assertEquals("true", ImageUploader.post("myprogram/add", params, RuntimeEnvironment.getApplication()));
        assertNull(ImageUploader.post("no/such", params, RuntimeEnvironment.getApplication()));
    }
}
