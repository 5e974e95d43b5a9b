/*
 * Four app lifecycle states; their ordinals follow the declaration order, with INITIAL first.
 */
package com.apptimize;

enum AppState {
    INITIAL, FOREGROUND, BACKGROUNDING, BACKGROUND
}
