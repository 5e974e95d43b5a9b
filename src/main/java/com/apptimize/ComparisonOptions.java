/*
 * Two strings match when they are equal ignoring case; any other pair, including a string against
 * a non-string, is decided by DeepEquals.deepEquals.
 */
package com.apptimize;

/** How two values are compared: texts alike but for case, numbers near enough. */
final class ComparisonOptions {
    boolean matches(Object a, Object b) {
        if (a instanceof String && b instanceof String) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        return DeepEquals.deepEquals(a, b);
    }
}
