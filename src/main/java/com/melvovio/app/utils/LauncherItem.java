package com.melvovio.app.utils;

/**
 * A launcher offered for choice: its id and title.
 */
public class LauncherItem {

    /**
     * Both fields are set only in the constructor and never checked, so a null title is kept as
     * given.
     */
    private final int id;
    private final String title;

    public LauncherItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
