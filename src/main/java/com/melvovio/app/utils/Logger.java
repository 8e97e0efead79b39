package com.melvovio.app.utils;

/**
 * Logs through {@link AppLogger#logger}.
 */
public class Logger {

    /**
     * The tag and message go unchanged to the shared logger.
     */
    public static void log(String tag, String message) {
        AppLogger.logger.log(tag, message);
    }
}
