package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The identity that events carry: the device's id, the user's id and the process they were made in. */
class IdentityProvider {
    private final String deviceId;
    private final String userId;

    IdentityProvider(String deviceId, String userId) {
        this.deviceId = deviceId;
        this.userId = userId;
    }

    Map<String, Object> identityFor(Environment environment) {
        Map<String, Object> identity = new HashMap<>();
        identity.put("device_id", deviceId);
        identity.put("user_id", userId);
        identity.put("pid", environment.pid);
        return identity;
    }
}
