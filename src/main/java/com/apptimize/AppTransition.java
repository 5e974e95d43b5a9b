/*
 * Four transition constants; their ordinals follow the declaration order, with NONE first.
 */
package com.apptimize;

enum AppTransition {
    NONE, STARTED, RETURNED, BACKGROUNDED
}
