/*
 * Gives each thread its own ThreadState, created on first get with a null argument, tied to one
 * registry.
 */
package com.apptimize;

class ThreadLocalState extends ThreadLocal<ThreadState> {

    final ThreadStateRegistry owner;

    ThreadLocalState(ThreadStateRegistry owner) {
        this.owner = owner;
    }

    @Override
    public ThreadState initialValue() {
        return new ThreadState(null);
    }
}
