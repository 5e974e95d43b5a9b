/*
 * Four static fields, all zero or false until something assigns them.
 */
package com.apptimize;

/** Static switches that guard branches normal runs never take; left at their defaults. */
class RuntimeFlags {
    static int mode;
    static boolean active, enabled, flag;
}
