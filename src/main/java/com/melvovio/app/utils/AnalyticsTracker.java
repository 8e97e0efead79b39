package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.mkeventsmysg.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's one local database and is the way to it: {@link Db} holds the row operations,
 * {@link #db} offers them to instance callers.
 */
public class AnalyticsTracker {

    /**
     * Wraps the static Db methods so they can be called on an instance.
     */
    public static final Db db = new Db();

    /**
     * Opens the database, creating its tables from res/raw/schema.sql on first use.
     */
    public static void init(Context context) {
        // Must run before any Db operation, which otherwise finds no database.
        Db.open(context);
    }

    /**
     * Counts this start of the app in the "analytics" setting. The analytics service itself can't
     * be had here, so the count stays local.
     */
    public static void track(Context context) {
        // A missing setting counts as "0", so 4 stored launches become 5. A stored value that is
        // not a number throws.
        int launches = Integer.parseInt(DeviceInfo.getSetting(context, "launches", "0"));
        DeviceInfo.putSetting(context, "launches", String.valueOf(launches + 1));
    }

    public static void update(String table, ContentValues values) {
        // A null where clause updates every row of the table.
        Db.update(table, values, null);
    }

    public static DataRow getRow(String table, String column, String value) {
        return Db.queryRow(table, column, value);
    }

    /**
     * Row operations on the database. A "column" argument may be a SQL fragment that ends in a
     * column name ("enabled = '1' AND eventid"); "= ?" is appended and the value bound.
     */
    public static class Db {

        /**
         * This is null until open runs; every static operation below uses it.
         */
        private static SQLiteDatabase database;

        public static synchronized void open(Context context) {
            // Later calls keep the database that is already open.
            if (database != null && database.isOpen()) {
                return;
            }
            // The application context keeps the helper from holding on to an activity.
            final Context app = context.getApplicationContext();
            // onCreate runs only when the file does not exist yet. With version 1 and an empty
            // onUpgrade, schema changes reach only new installs.
            database = new SQLiteOpenHelper(app, "events.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Statements are split on ";", so the schema must not hold a ";" inside a
                    // statement. Blank pieces, such as the one after the last ";", are skipped.
                    for (String statement : readSchema(app).split(";")) {
                        if (!statement.trim().isEmpty()) {
                            db.execSQL(statement);
                        }
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }

        private static String readSchema(Context context) {
            try (InputStream in = context.getResources().openRawResource(R.raw.schema)) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // An unreadable schema makes opening the database fail.
                throw new IllegalStateException("schema", e);
            }
        }

        public static List<DataRow> queryList(String sql, String... args) {
            List<DataRow> rows = new ArrayList<>();
            // Every column is read as a string, and a SQL null stays null.
            try (Cursor cursor = database.rawQuery(sql, args)) {
                while (cursor.moveToNext()) {
                    DataRow row = new DataRow();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.values.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }

        /**
         * The first row where column = value, or an empty row.
         */
        public static DataRow queryRow(String table, String column, String value) {
            // Only the value is bound. The table and column are pasted into the SQL, for example
            // "enabled = '1' AND eventid", so they must come from code.
            List<DataRow> rows = queryList("SELECT * FROM " + table + " WHERE " + column + " = ? LIMIT 1", value);
            return rows.isEmpty() ? new DataRow() : rows.get(0);
        }

        /**
         * The settings row of the current event.
         */
        public static DataRow getSettings(String table) {
            // The row is looked up by the event id that EventManager holds now.
            return queryRow(table, "eventid", EventManager.getInstance().getEventId());
        }

        public static int count(String table, String column, String value) {
            // Like queryRow, the column may be a SQL fragment, with "= ?" appended.
            return (int) android.database.DatabaseUtils.queryNumEntries(database, table, column + " = ?", new String[]{value});
        }

        public static int count(String table) {
            return (int) android.database.DatabaseUtils.queryNumEntries(database, table);
        }

        public static int update(String table, ContentValues values, String where, String... args) {
            return database.update(table, values, where, args);
        }

        public static long insert(String table, ContentValues values) {
            return database.insert(table, null, values);
        }

        public static void delete(String table, String column, String value) {
            database.delete(table, column + " = ?", new String[]{value});
        }

        public DataRow findOne(String table, String column, String value) {
            return queryRow(table, column, value);
        }

        public List<DataRow> rawQuery(String sql) {
            return queryList(sql);
        }

        public List<DataRow> findAll(String table, String column, String value, String orderBy) {
            // orderBy is pasted into the SQL as it is.
            return queryList("SELECT * FROM " + table + " WHERE " + column + " = ? ORDER BY " + orderBy, value);
        }

        /**
         * Gives direct access for work the helpers do not cover, such as deleting every row of a
         * table.
         */
        public SQLiteDatabase getDatabase() {
            return database;
        }
    }
}
