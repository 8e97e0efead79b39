package com.melvovio.app.utils;

/**
 * String helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The title of a row: its "title", else its "name".
     */
    public static String getTitle(DataRow row) {
        // "name" is read every time, as the default passed for "title".
        return row.getString("title", row.getString("name"));
    }

    /**
     * The non-empty parts joined with the separator.
     */
    public static String join(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (!isEmpty(part)) {
                // The separator goes only between kept parts, so ("-", "a", "", "b") gives "a-b".
                joined.append(joined.length() > 0 ? separator : "").append(part);
            }
        }
        return joined.toString();
    }
}
