package com.melvovio.app;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LocalizationUtils;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric makes a new application for each test, while the app keeps its state in statics for
 * the whole process: this points that state at the current test's application and database.
 */
public final class TestApp {

    public static TCApplication reset() {
        TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();
        set(TCApplication.class, null, "instance", app);
        set(TCApplication.class, null, "pubNub", null);
        set(TCApplication.class, null, "currentChannel", "");
        set(AnalyticsTracker.Db.class, null, "database", null);
        set(EventManager.class, EventManager.getInstance(), "eventId", null);
        TCActivity.pendingData = null;
        AnalyticsTracker.init(app);
        LocalizationUtils.load();
        return app;
    }

    private static void set(Class<?> type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
