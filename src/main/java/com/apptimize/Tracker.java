/*
 * Abstract contract for reaching other processes: binding, the process id, sending events and
 * tracks with a key, method name, time and arguments, and flush and stop requests.
 */
package com.apptimize;

/** The core's way to the other processes: the service client, or DefaultTracker before initialize(). */
abstract class Tracker implements ActionDispatcher {
    public abstract int getPid();
    public abstract void bind();
    public abstract void sendEvent(String key, String methodName, long time, Object[] parameters);
    public abstract void sendTrack(String key, String methodName, long time, Object[] parameters);
    public abstract void setListener(Event listener);
    public abstract void requestFlush();
    public abstract void requestStop();
    public abstract void markStopped();
}
