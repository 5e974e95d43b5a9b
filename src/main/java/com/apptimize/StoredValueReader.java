/*
 * Fills the shared reference with the device id once. A value already set is left alone. Otherwise
 * the preference is read, and when it is absent a random UUID is generated and written before
 * being published.
 */
package com.apptimize;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** The device's id that the preferences keep under its own name; a new random id the first time, kept there. */
class StoredValueReader implements Runnable {
    private static final String KEY = "device_id";
    private final AtomicReference<String> value;
    private final Context context;

    StoredValueReader(AtomicReference<String> value, Context context) {
        this.value = value;
        this.context = context;
    }

    @Override
    public void run() {
        // Later runs return at once, so preferences are touched only while the reference is still
        // null.
        if (value.get() == null) {
            String kept = PreferenceStore.getInstance().getString(context, KEY, null);
            if (kept == null) {
                kept = UUID.randomUUID().toString();
                PreferenceStore.getInstance().putString(context, KEY, kept);
            }
            value.set(kept);
        }
    }
}
