package thirdparty.startup.init;

import android.content.Context;

/**
 * Stand-in for a third-party startup library that no registry serves; the app calls it first in
 * TCApplication.onCreate. The library's own start-up work can't be had here, so it does nothing.
 */
public final class StartupInitializer {

    public static void init(Context context) {
    }
}
