/*
 * Holds the app's version name, fixed when the object is built.
 */
package com.apptimize;

/** What the SDK's requests say of the app: its version name. */
class DeviceInfo {
    final String versionName;

    DeviceInfo(String versionName) {
        this.versionName = versionName;
    }
}
