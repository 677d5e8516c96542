/*
 * Finds a column by name before reading it and throws IllegalArgumentException when the cursor
 * lacks it.
 */
package uk.ac.dorsator.library.android.util;

import android.database.Cursor;

/**
 * Reads cursor columns by name.
 */
public final class Cursors {

    private Cursors() {}

    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    public static long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }
}
