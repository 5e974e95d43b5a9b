package com.apptimize;

/** Collects a view group's children again after it added or removed a view. */
class ViewGroupTask implements Runnable {
    final ViewGroupInvocationHandler owner;
    final ViewHandler2 handler;

    ViewGroupTask(ViewGroupInvocationHandler owner, ViewHandler2 handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.updateChildren();
    }
}
