package com.apptimize;

/** Collects a view's children again once it has been inflated. */
class InflatedViewTask implements Runnable {
    final ViewInvocationHandler owner;
    final ViewHandler2 handler;

    InflatedViewTask(ViewInvocationHandler owner, ViewHandler2 handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.updateChildren();
    }
}
