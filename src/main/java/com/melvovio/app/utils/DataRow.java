package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One database row, column name to value. Lookups never return null rows: a row that was not
 * found is an empty DataRow.
 */
public class DataRow {

    public Map<String, String> values = new HashMap<>();

    /**
     * True when the column holds a non-empty value.
     */
    public boolean hasValue(String key) {
        // A null value and "" both count as no value.
        return !StringUtils.isEmpty(values.get(key));
    }

    public boolean has(String key) {
        return hasValue(key);
    }

    public boolean hasKey(String key) {
        return hasValue(key);
    }

    /**
     * The value, or null when the column is missing or null.
     */
    public String getValue(String key) {
        return values.get(key);
    }

    public String get(String key) {
        return getValue(key);
    }

    /**
     * The value, or the default when the column is missing or empty.
     */
    public String getValue(String key, String def) {
        // Unlike getValue(key), an empty value also gives the default.
        return hasValue(key) ? values.get(key) : def;
    }

    public String getString(String key, String def) {
        return getValue(key, def);
    }

    /**
     * The value, or "" when the column is missing or null.
     */
    public String getString(String key) {
        // An empty value also gives "".
        return getValue(key, "");
    }
}
