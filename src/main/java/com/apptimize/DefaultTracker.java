/*
 * Every operation is an empty no-op except getPid(), which returns the current process's id, so
 * events and tracks sent to this tracker are dropped.
 */
package com.apptimize;

/** The tracker before initialize(): there is no other process to tell yet. */
class DefaultTracker extends Tracker {
    DefaultTracker(ApptimizeCore core) {
    }

    public int getPid() { return android.os.Process.myPid(); }
    public void bind() {}
    public void sendEvent(String key, String methodName, long time, Object[] parameters) {}
    public void sendTrack(String key, String methodName, long time, Object[] parameters) {}
    public void setListener(Event listener) {}
    public void requestFlush() {}
    public void requestStop() {}
    public void markStopped() {}
}
