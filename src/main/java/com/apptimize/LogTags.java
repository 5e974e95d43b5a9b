/*
 * Gives the rules log tag, taken from Condition.TAG, so both always hold the same string.
 */
package com.apptimize;

final class LogTags {
    static final String RULES = Condition.TAG;
}
