package com.melvovio.app.utils;

/**
 * Whether this build runs inside the Loopd container app, which has its own access-code and wizard
 * screens and its own app rows per event.
 */
public class LoopdSupport {

    /**
     * Public and writable; false unless something assigns it.
     */
    public static boolean supported = false;

    public static boolean isSupported() {
        return supported;
    }
}
