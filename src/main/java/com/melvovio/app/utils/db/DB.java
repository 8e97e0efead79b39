/*
 * Looks up single rows and counts rows; the ordered lookup builds its own query and never returns
 * null.
 */
package com.melvovio.app.utils.db;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;

import java.util.List;

/**
 * The database under the name the registrant notes use; the operations are
 * {@link AnalyticsTracker.Db}'s.
 */
public class DB {

    public static DataRow getFirstObject(String table, String column, String value) {
        return AnalyticsTracker.Db.queryRow(table, column, value);
    }

    public static int count(String table) {
        return AnalyticsTracker.Db.count(table);
    }

    public static DataRow getFirstObjectOrdered(String table, String orderBy) {
        // The table and order clause go straight into the SQL text, so both must be valid SQL;
        // LIMIT 1 keeps the first row.
        List<DataRow> rows = AnalyticsTracker.Db.queryList("SELECT * FROM " + table + " ORDER BY " + orderBy + " LIMIT 1");
        // With no rows, an empty DataRow is returned.
        return rows.isEmpty() ? new DataRow() : rows.get(0);
    }
}
