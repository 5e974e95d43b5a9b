/*
 * Runnable that refreshes one adapter view handler when run; run calls only refresh on the
 * handler, and the scroll hook is stored alongside it.
 */
package com.apptimize;

class AdapterViewRefreshTask implements Runnable {

    final ScrollHook owner;
    final AdapterViewHandler adapterViewNode;

    AdapterViewRefreshTask(ScrollHook owner, AdapterViewHandler adapterViewNode) {
        this.owner = owner;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }
}
