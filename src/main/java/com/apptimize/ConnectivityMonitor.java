/*
 * Combines the app's offline flag with the device's active network into one on/off value and
 * pushes it to every registered listener, both on setOffline() and whenever notifyListeners() is
 * called.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Whether the SDK may use the network: the app's offline setting and the device's connection; tells its listeners. */
class ConnectivityMonitor {
    private final Context context;
    /**
     * Copy-on-write, so listeners can be notified while others are added or cleared without a
     * ConcurrentModificationException.
     */
    private final List<Event> listeners = new CopyOnWriteArrayList<Event>();
    private volatile boolean offline;

    ConnectivityMonitor(Context context) {
        this.context = context;
    }

    boolean isOffline() {
        return offline;
    }

    void setOffline(boolean offline) {
        this.offline = offline;
        notifyListeners();
    }

    void addListener(Event listener) {
        // Duplicate registrations are ignored, so each listener is told once per notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Tells each listener whether the network may be used now. */
    void notifyListeners() {
        boolean on = !offline && isConnected();
        for (Event listener : listeners) {
            listener.onEvent(on);
        }
    }

    void stop() {
        listeners.clear();
    }

    private boolean isConnected() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // Without a ConnectivityManager, because the context or the service is null, the device
        // counts as connected, and only the offline flag can then turn the network off.
        return manager == null || (network != null && network.isConnected());
    }
}
