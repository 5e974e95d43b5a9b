/*
 * Per-thread boolean that reads false on each thread until set, tied to one context.
 */
package com.apptimize;

class ThreadLocalFlag extends ThreadLocal<Boolean> {
    final ApptimizeContext owner;

    ThreadLocalFlag(ApptimizeContext context) {
        this.owner = context;
    }

    @Override
    protected Boolean initialValue() {
        return false;
    }

}
