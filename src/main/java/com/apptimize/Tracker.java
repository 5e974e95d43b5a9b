package com.apptimize;

/** The core's way to the other processes: the service client, or DefaultTracker before initialize(). */
abstract class Tracker implements ActionDispatcher {
    public abstract int getPid();
    public abstract void bind();
    public abstract void sendEvent(String identifier, String value, long time, Object[] parameters);
    public abstract void sendTrack(String userID, String customerID, long time, Object[] parameters);
    public abstract void setListener(Event listener);
    public abstract void requestFlush();
    public abstract void requestStop();
    public abstract void markStopped();
}
