/*
 * A Runnable that, when run, asks its view handler to gather its children again; the owning
 * invocation handler is kept alongside it.
 */
package com.apptimize;

/** Collects a view group's children again after it added or removed a view. */
class ViewGroupTask implements Runnable {
    final ViewGroupInvocationHandler owner;
    final ViewHandler handler;

    ViewGroupTask(ViewGroupInvocationHandler owner, ViewHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.updateChildren();
    }
}
