/*
 * Three process-wide static flags, all false until some code sets them.
 */
package com.apptimize;

/** Debug settings of the SDK, off by default. */
class Config {
    static boolean logAllErrors, logPropertyChanges, threadChecksEnabled;
}
