/*
 * A Runnable holding a ViewEventHandler and a ViewHandler; running it calls refresh() on the
 * handler, so that refresh can be queued like any other task.
 */
package com.apptimize;

/** Refreshes a view's handler after the view's hooked method ran. */
class AttachedViewTask implements Runnable {
    final ViewEventHandler owner;
    final ViewHandler handler;

    AttachedViewTask(ViewEventHandler owner, ViewHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.refresh();
    }
}
