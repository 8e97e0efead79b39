package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.mkeventsmysg.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the event backend: a form-encoded UTF-8 POST to the base URL + endpoint, run off
 * the main thread by execute(), whose JSON object answer reaches the callback on the main thread.
 */
public class ApiRequest {

    /** The backend's base URL; null means the string resource backend_url. Tests and the start command set it. */
    public static String baseUrl;

    private final Context context;
    private final String endpoint;
    private final List<NameValuePair> params = new ArrayList<>();
    private String body;
    private ProgressDialog progressDialog;
    private ApiCallback callback;

    public ApiRequest(Context context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
    }

    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
        // Clearing the body makes the next execute() or send() encode again, so a param added
        // after prepare() is still sent.
        body = null;
    }

    /**
     * Finishes the request: encodes the params added so far as the form body that is sent (a null
     * value as empty). execute() does it itself when the caller has not; a later addParam is still sent.
     */
    public void prepare() {
        StringBuilder form = new StringBuilder();
        try {
            for (NameValuePair param : params) {
                // "&" goes only between pairs, and both name and value are form-encoded. Example:
                // name "a b" with value "c&d" gives "a+b=c%26d".
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
        body = form.toString();
    }

    /** Shown while the request runs, dismissed before the callback. */
    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void setCallback(ApiCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        // A body is encoded here only when none is prepared or a param was added since.
        if (body == null) {
            prepare();
        }
        // The dialog is shown and dismissed, and the callback runs, through this main-looper
        // handler, so the caller may be on any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        if (progressDialog != null) {
            main.post(progressDialog::show);
        }
        new Thread(() -> {
            String answer = null;
            String error = null;
            try {
                answer = send();
            } catch (IOException | RuntimeException e) {
                error = String.valueOf(e.getMessage());
            }
            final String result = answer;
            final String failure = error;
            main.post(() -> deliver(result, failure));
        }).start();
    }

    private void deliver(String answer, String error) {
        // The dialog may already be gone, for example dismissed by the screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Without a callback the answer is dropped, but the dialog is still dismissed.
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onError(error);
            return;
        }
        try {
            // An answer that is not a JSON object, or a JSONException thrown by onSuccess, ends in
            // onError.
            callback.onSuccess(new JSONObject(answer));
        } catch (JSONException e) {
            callback.onError(e.getMessage());
        }
    }

    /** POSTs the form body on the calling thread and returns the answer; a non-2xx answer throws. */
    String send() throws IOException {
        if (body == null) {
            prepare();
        }
        // baseUrl is read on every send, so setting it affects every later request.
        String base = baseUrl != null ? baseUrl : context.getString(R.string.backend_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + endpoint).openConnection();
        try {
            // Connecting may take up to 15 s, and waiting for data up to 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // A non-2xx answer has its body in the error stream, which may be null; read() turns
            // that into "".
            String answer = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                // The backend's error body goes into the message that onError receives.
                throw new IOException("HTTP " + status + " from " + endpoint + ": " + answer);
            }
            return answer;
        } finally {
            // The connection is disconnected even when writing, reading or the status check
            // throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read() returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Receives the answer on the main thread; overriders call super. */
    public static abstract class ApiCallback {

        /** The answer, a JSON object; a JSONException thrown here reaches onError. */
        protected void onSuccess(JSONObject json) throws JSONException {
        }

        /** The request failed: no connection, a non-2xx answer, or an answer that is not a JSON object. */
        public void onError(String error) {
        }
    }
}
