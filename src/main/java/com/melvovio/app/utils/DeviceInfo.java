package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The device's id and the app's settings (the "settings" preferences).
 */
public class DeviceInfo {

    /**
     * The languages the app has texts for, by locale key.
     */
    public static final Map<String, String> supportedLocales = new HashMap<>();

    static {
        supportedLocales.put("en", "English");
        supportedLocales.put("de", "Deutsch");
        supportedLocales.put("fr", "Français");
        supportedLocales.put("nl", "Nederlands");
        // The Chinese locales are keyed with a region, the others by language alone.
        supportedLocales.put("zh_CN", "简体中文");
        supportedLocales.put("zh_TW", "繁體中文");
    }

    private static SharedPreferences settings(Context context) {
        // All settings share one private preferences file named "settings".
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getSetting(Context context, String key) {
        // A missing key reads as "", not null.
        return getSetting(context, key, "");
    }

    public static String getSetting(Context context, String key, String def) {
        return settings(context).getString(key, def);
    }

    public static void putSetting(Context context, String key, String value) {
        // apply() writes to disk later, but a read right after already sees the new value.
        settings(context).edit().putString(key, value).apply();
    }

    /**
     * A random id made on first use and kept in the settings.
     */
    public static synchronized String getDeviceId(Context context) {
        String id = getSetting(context, "deviceid");
        if (StringUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            putSetting(context, "deviceid", id);
        }
        return id;
    }

    /**
     * The chosen "language" setting, else the given default language.
     */
    public static String resolveLanguage(Context context, String defaultLanguage) {
        String language = getSetting(context, "language");
        // An empty setting counts as unset.
        return StringUtils.isEmpty(language) ? defaultLanguage : language;
    }
}
