/*
 * A Runnable that calls the handler's updateChildren() when run, so the refresh can be queued
 * instead of done inline.
 */
package com.apptimize;

/** Collects a view's children again once it has been inflated. */
class InflatedViewTask implements Runnable {
    final ViewInvocationHandler owner;
    final ViewHandler handler;

    InflatedViewTask(ViewInvocationHandler owner, ViewHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.updateChildren();
    }
}
