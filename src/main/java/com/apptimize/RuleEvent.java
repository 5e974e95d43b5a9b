/*
 * Holds one static int, zero until something assigns it.
 */
package com.apptimize;

/** Holds a plain static flag that guards branches normal runs never take. */
class RuleEvent {
    static int flag;
}
