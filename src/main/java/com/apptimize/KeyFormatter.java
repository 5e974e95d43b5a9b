/*
 * Puts a key in double quotes, so abc becomes "abc"; null gives the text null.
 */
package com.apptimize;

/** Quotes a value's key for the log. */
final class KeyFormatter {
    static String format(String key) {
        return key == null ? String.valueOf((Object) null) : '"' + key + '"';
    }
}
