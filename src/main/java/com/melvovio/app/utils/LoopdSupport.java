package com.melvovio.app.utils;

/**
 * Whether this build is the Loopd container, the variant that hosts the apps of many events and is
 * entered with an access code. This app is not: the switch is off.
 */
public class LoopdSupport {

    public static boolean enabled = false;

    public static boolean isSupported() {
        return enabled;
    }
}
