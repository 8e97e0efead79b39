package com.melvovio.app.utils;

import android.content.Context;
import android.os.SystemClock;

/**
 * Short pauses, so that one message shown to the user is not covered by the next at once.
 */
public class DelayUtils {

    public static final DelayUtils helper = new DelayUtils();

    public void delay(Context context, long millis) {
        // This blocks the calling thread for the whole pause.
        SystemClock.sleep(millis);
    }
}
