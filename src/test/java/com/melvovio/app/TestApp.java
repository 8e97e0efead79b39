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
        // Call once per test, before the app is used. The statics are cleared before
        // AnalyticsTracker.init and LocalizationUtils.load so both work against this test's
        // application.
        TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();
        set(TCApplication.class, null, "instance", app);
        set(TCApplication.class, null, "pubNub", null);
        set(TCApplication.class, null, "currentChannel", "");
        set(AnalyticsTracker.Db.class, null, "database", null);
        set(EventManager.class, EventManager.getInstance(), "eventId", null);
        TCActivity.pendingData = null;
        set(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class, null, "sInstance", null);
        AnalyticsTracker.init(app);
        LocalizationUtils.load();
        return app;
    }

    /**
     * Runs the main looper until the condition holds, for work done on other threads (requests,
     * the message bus); fails after five seconds.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so () -> true just runs the main looper
            // once.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static android.content.ContentValues values(String... columnsAndValues) {
        android.content.ContentValues values = new android.content.ContentValues();
        // Arguments alternate column and value; an odd count throws on the last column.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return values;
    }

    /** Inserts a row of the given columns and values. */
    public static void row(String table, String... columnsAndValues) {
        AnalyticsTracker.Db.insert(table, values(columnsAndValues));
    }

    /**
     * A null target sets a static field. A renamed field fails the test at once instead of leaving
     * old state behind.
     */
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
