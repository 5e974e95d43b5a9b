/*
 * Holds a single static boolean, which starts out false.
 */
package com.apptimize;

/** Guards a branch that normal runs never take; left false. */
class LoopGuard {
    static boolean enabled;
}
