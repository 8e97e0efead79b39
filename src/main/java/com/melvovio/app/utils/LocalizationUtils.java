package com.melvovio.app.utils;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's texts and colours by key, from the "localization" table that the backend fills. Every
 * accessor name of the code ({@link #strings}, {@link #textStrings}, {@link #Strings}) is this one
 * store.
 */
public class LocalizationUtils {

    /**
     * The single instance; the map is static, so every instance would read the same texts anyway.
     */
    public static final LocalizationUtils strings = new LocalizationUtils();
    public static final LocalizationUtils textStrings = strings;
    public static final LocalizationUtils Strings = strings;

    private static final Map<String, String> texts = new HashMap<>();

    /**
     * Reads the texts of the app and of every event (key "eventid:key") from the database.
     */
    public static synchronized void load() {
        // Cleared first so that keys removed from the table do not outlive a reload.
        texts.clear();
        for (DataRow row : AnalyticsTracker.Db.queryList("SELECT * FROM localization")) {
            String eventId = row.getString("eventid");
            // App-wide rows have an empty eventid and keep their bare key; event "42" with key
            // "title" is stored as "42:title".
            texts.put(eventId.isEmpty() ? row.getString("key") : eventId + ":" + row.getString("key"), row.getString("value"));
        }
    }

    /**
     * The text, or "" when there is none.
     */
    public String getString(String key) {
        String text = texts.get(key);
        return text == null ? "" : text;
    }

    /**
     * The text, or the key itself when there is none.
     */
    public String getText(String key) {
        String text = texts.get(key);
        return text == null ? key : text;
    }

    public String localize(String key) {
        return getText(key);
    }

    /**
     * The event's own text, else the app's.
     */
    public String getStringForEvent(String key, AppLogger logger, String eventId) {
        String text = texts.get(eventId + ":" + key);
        logger.log("Localization", key + (text == null ? " from the app" : " from event " + eventId));
        // A missing event text falls back to the app text, and from there to "".
        return text == null ? getString(key) : text;
    }

    /**
     * The colour under the key, or black when there is none.
     */
    public int getColor(String key) {
        return parseColor(getString(key));
    }

    /**
     * The colour under the key at half opacity, for overlays on images.
     */
    public int getOverlayColor(String key) {
        // Keeps the RGB bits and sets alpha to 0x80 (128 of 255): 0xFF336699 becomes 0x80336699.
        return (getColor(key) & 0x00FFFFFF) | 0x80000000;
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" (the "#" may be left out); black when it is no colour.
     */
    public int parseColor(String color) {
        try {
            // A missing colour arrives as "", which becomes "#"; that fails to parse, so the
            // result is black.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }
}
