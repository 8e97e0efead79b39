package com.melvovio.app.utils;

/**
 * The database under the name startup uses; the operations are {@link AnalyticsTracker.Db}'s.
 */
public class Database {

    public static final Database db = new Database();

    public int count(String table) {
        return AnalyticsTracker.Db.count(table);
    }

    /**
     * The first row of the table whose column has a value, logged to the given logger.
     */
    public DataRow getRow(String table, String column, AppLogger logger) {
        java.util.List<DataRow> rows = AnalyticsTracker.Db.queryList(
                "SELECT * FROM " + table + " WHERE " + column + " IS NOT NULL AND " + column + " != '' LIMIT 1");
        // When no row matches, the result is an empty DataRow, never null.
        DataRow row = rows.isEmpty() ? new DataRow() : rows.get(0);
        // An empty row is logged with an empty value.
        logger.log("Database", table + " row " + row.getString(column));
        return row;
    }
}
