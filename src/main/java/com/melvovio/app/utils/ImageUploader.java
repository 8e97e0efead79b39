package com.melvovio.app.utils;

import android.content.Context;
import android.util.Base64;

import com.melvovio.app.upload.UploadCallback;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class ImageUploader {

    /** POSTs params to the backend endpoint on the calling thread; the answer's body, or null on failure. */
    public static String post(String endpoint, List<NameValuePair> params, Context context) {
        // send() runs on the calling thread; Android throws NetworkOnMainThreadException if that
        // is the main thread.
        ApiRequest request = new ApiRequest(context, endpoint);
        for (NameValuePair param : params) {
            request.addParam(param.getName(), param.getValue());
        }
        try {
            return request.send();
        } catch (IOException | RuntimeException e) {
            // Any failure, including a non-2xx answer, gives null with no detail.
            return null;
        }
    }

    /**
     * Sends the image file to the backend ("image/upload", the bytes in base64 with the file's
     * name); the callback hears, on the main thread, the path the backend stores it under.
     */
    public static void upload(Context context, String path, final UploadCallback callback) {
        // onStart comes first, so onError may follow it directly, on the calling thread.
        callback.onStart();
        File file = new File(path);
        ApiRequest request = new ApiRequest(context, "image/upload");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is held in memory, and base64 adds about a third: 3 MB becomes 4 MB
            // in the body.
            byte[] bytes = new byte[(int) file.length()];
            // readFully throws EOFException if the file is shorter than its length said.
            in.readFully(bytes);
            request.addParam("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (IOException e) {
            // A failed read sends no request.
            callback.onError(String.valueOf(e.getMessage()));
            return;
        }
        request.addParam("name", file.getName());
        request.setCallback(new ApiRequest.ApiCallback() {
            @Override
            protected void onSuccess(JSONObject json) throws JSONException {
                // super is called, as ApiCallback asks of overriders.
                super.onSuccess(json);
                // An answer without "path" throws JSONException, which reaches onError.
                callback.onSuccess(json.getString("path"));
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                callback.onError(error);
            }
        });
        // This returns at once; the callback follows later, on the main thread.
        request.execute();
    }
}
