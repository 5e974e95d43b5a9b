/*
 * Builds a fresh identity map on each call. The user id is read from the shared FilterSet every
 * time, so a changed user id appears in the next identity.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The identity that events carry: the device's id, the user's current id and the process they were made in. */
class IdentityProvider {
    private final String deviceId;
    private final FilterSet filterSet;

    IdentityProvider(String deviceId, FilterSet filterSet) {
        this.deviceId = deviceId;
        this.filterSet = filterSet;
    }

    Map<String, Object> identityFor(Environment environment) {
        Map<String, Object> identity = new HashMap<>();
        identity.put("device_id", deviceId);
        // Null when no user id is set, because getUserId() returns the map lookup directly.
        identity.put("user_id", filterSet.getUserId());
        identity.put("pid", environment.pid);
        return identity;
    }
}
