package com.melvovio.app.utils;

/**
 * The database under the name push handling uses; the operations are {@link AnalyticsTracker.Db}'s.
 */
public class Db extends AnalyticsTracker.Db {

    public static DataRow findRow(String table, String column, String value) {
        // queryRow is inherited from AnalyticsTracker.Db.
        return queryRow(table, column, value);
    }

    public static Iterable<DataRow> queryAll(String table) {
        // Every row of the table, with no filter and no order.
        return queryList("SELECT * FROM " + table);
    }
}
