package com.melvovio.app.utils;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.util.List;

public class ImageUploader {

    /** POSTs params to the backend endpoint on the calling thread; the answer's body, or null on failure. */
    public static String post(String endpoint, List<NameValuePair> params, Context context) {
        ApiRequest request = new ApiRequest(context, endpoint);
        for (NameValuePair param : params) {
            request.addParam(param.getName(), param.getValue());
        }
        try {
            return request.send();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
