/*
 * Captures the calling process's id; current() reads it fresh on every call.
 */
package com.apptimize;

/** The process that an event is made in. */
final class Environment {
    final int pid;

    private Environment(int pid) {
        this.pid = pid;
    }

    static Environment current() {
        return new Environment(android.os.Process.myPid());
    }
}
