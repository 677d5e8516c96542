/*
 * Static wrappers that read and write single values in the context's default SharedPreferences,
 * for code without an Activity at hand. Each call fetches the preferences again.
 */
package uk.ac.dorsator.library.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
    private Preferences() { }

    /**
     * Non-activity convenience
     */
    public static SharedPreferences getDefault(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * Non-activity convenience
     */
    public static boolean getBool(Context c, String key, boolean def4ult) {
        return getDefault(c).getBoolean(key, def4ult);
    }

    /**
     * Non-activity convenience
     */
    public static void setBool(Context c, String key, boolean value) {
        // commit() writes to storage before it returns, so the setters block the calling thread
        // until the write is done.
        getDefault(c).edit().putBoolean(key, value).commit();
    }

    /**
     * Non-activity convenience
     */
    public static int getInt(Context c, String key, int def4ult) {
        return getDefault(c).getInt(key, def4ult);
    }

    /**
     * Non-activity convenience
     */
    public static void setInt(Context c, String key, int value) {
        getDefault(c).edit().putInt(key, value).commit();
    }
}
