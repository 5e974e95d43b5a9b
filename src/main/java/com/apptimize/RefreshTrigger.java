/*
 * Each constant names an attribute source, and its lowercased name followed by a dot is the key
 * prefix for that source.
 */
package com.apptimize;

import java.util.Locale;

/** The source of a set of attributes: what the user set, what the device tells, what the config supplies. */
public enum RefreshTrigger {
    USER, DEVICE, CONFIG;

    // the key without this source's prefix; null for a key that lacks it
    String getUnqualifiedKey(String key) {
        // Locale.ROOT keeps the lowercasing independent of the device language. For example,
        // DEVICE gives "device.", so "device.model" yields "model" and "user.name" yields null.
        String prefix = name().toLowerCase(Locale.ROOT) + '.';
        return key.startsWith(prefix) ? key.substring(prefix.length()) : null;
    }
}
