/*
 * Its constructor takes an AccessMarker, and the class holds no fields.
 */
package com.apptimize;

class ThreadState {
    ThreadState(AccessMarker marker) {
    }
}
