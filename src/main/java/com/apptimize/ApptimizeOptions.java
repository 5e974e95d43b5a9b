/*
 * Plain holder of start options, with getters only: persistence and refresh default to true,
 * manual mode to false and the device name to null.
 */
package com.apptimize;

/** The options an app starts the SDK with. */
public class ApptimizeOptions {
    public enum LogLevel { VERBOSE, Debug, Info, Warn, Error, Critical, Silent }

    String deviceName;
    boolean manualMode;
    boolean persistenceEnabled = true;
    boolean refreshEnabled = true;

    public String getDeviceName() { return deviceName; }
    public boolean isManualMode() { return manualMode; }
    public boolean isPersistenceEnabled() { return persistenceEnabled; }
    public boolean isRefreshEnabled() { return refreshEnabled; }
}
