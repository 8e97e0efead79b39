package com.melvovio.app.utils;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * A row as the backend sends it, one JSON object: the same reads as {@link DataRow}.
 */
public class TCObject extends DataRow {

    public TCObject(JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value is kept as a string: numbers as their text, nested objects as JSON text.
            values.put(key, json.optString(key));
        }
    }
}
