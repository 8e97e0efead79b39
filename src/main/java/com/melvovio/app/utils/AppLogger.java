package com.melvovio.app.utils;

/**
 * The app's logger: every logger name of the code writes through {@link #logger}.
 */
public class AppLogger {

    /**
     * The id of the app row, set when push registration reads it.
     */
    public static String appId;

    /**
     * This is the single instance that all logger names write through.
     */
    public static final AppLogger logger = new AppLogger();

    /**
     * Debug is the same object as logger, not a copy.
     */
    public static final AppLogger Debug = logger;

    public void log(String tag, String message) {
        // A null message is logged as "null".
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static final class Log {
        public static void d(String tag, String message) {
            logger.log(tag, message);
        }
    }

    public static final class Logger {
        public static void log(String tag, String message) {
            logger.log(tag, message);
        }
    }
}
