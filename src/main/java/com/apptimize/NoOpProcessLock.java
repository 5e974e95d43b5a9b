/*
 * acquire and release both return at once and lock nothing.
 */
package com.apptimize;

/** The storage lock before initialize(): there is no lock file yet. */
class NoOpProcessLock extends ProcessLock {
    public void acquire() {}
    public void release() {}
}
