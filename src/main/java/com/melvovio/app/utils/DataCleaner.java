package com.melvovio.app.utils;

import android.content.Context;

import java.io.File;

/**
 * Removes the app's temporary files (its cache folder), such as pictures taken for upload.
 */
public class DataCleaner {

    public static void clean(Context context) {
        delete(context.getCacheDir());
    }

    private static void delete(File folder) {
        // listFiles() returns null for a plain file or an unreadable folder, which ends the
        // recursion.
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // The contents are removed first because File.delete fails on a folder that is not
                // empty. The cache folder itself stays.
                delete(file);
                file.delete();
            }
        }
    }
}
