/*
 * compose treats only the scope as optional, so the kind and the name are always written, and
 * describe leaves the display form entirely to KeyFormatter.
 */
package com.apptimize;

/** Builds the qualified names that dynamic variables and code-block tests are stored under, and shows them in the log. */
final class VariableNames {
    private static final char SEPARATOR = '.';

    // the non-null parts, joined
    static String compose(String kind, String scope, String name) {
        StringBuilder result = new StringBuilder(kind);
        if (scope != null) result.append(SEPARATOR).append(scope);
        // compose("var", null, "x") gives "var.x"; with scope "s" it gives "var.s.x".
        return result.append(SEPARATOR).append(name).toString();
    }

    static String describe(String name) {
        return KeyFormatter.format(name);
    }
}
