/*
 * Lists the rule operators, with UNSUPPORTED as the fallback. fromString ignores case, so "equals"
 * gives EQUALS, and null or unknown text gives UNSUPPORTED.
 */
package com.apptimize;

enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL,
    IS_TRUE, MATCHES_ANY, IN, NOT_IN, INTERSECTS, AND, OR, NOT, IS_UNDETERMINED, IS_DETERMINED, IS_NULL, IS_NOT_NULL,
    EXISTS, NOT_EXISTS, IS_SUPPORTED_OPERATOR, IS_UNSUPPORTED_OPERATOR, UNSUPPORTED;

    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator.name().equalsIgnoreCase(name)) {
                return operator;
            }
        }
        return UNSUPPORTED;
    }
}
