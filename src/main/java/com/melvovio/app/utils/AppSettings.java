package com.melvovio.app.utils;

/**
 * Settings fixed when the app starts.
 */
public class AppSettings {

    /**
     * This is null until something assigns it; this class never sets it.
     */
    public static String appCode;
}
