/*
 * Reads and writes strings and booleans in the private shared preferences file named apptimize,
 * through one shared instance. Writes use apply, so they return before the change reaches disk,
 * while later reads in this process already see it.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's shared preferences. */
final class PreferenceStore {
    private static final PreferenceStore instance = new PreferenceStore();

    static PreferenceStore getInstance() {
        return instance;
    }

    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("apptimize", Context.MODE_PRIVATE);
    }

    String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /** Runs a reader or writer of the preferences, one at a time. */
    synchronized void runWithContext(Context context, Runnable task) {
        // The task runs on the caller's thread while this object's monitor is held; the other
        // methods here take no lock.
        task.run();
    }
}
