/*
 * Supplies the ids and flags that configurations are evaluated with: device_id is set once at
 * construction, while prepare() rereads user_id from the FilterSet on every call.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The device's and the user's ids and the experiment flags that configurations are evaluated with. */
class AttributeSource implements IdProvider {
    private final Map<String, Object> ids = new HashMap<>();
    private final Map<String, Boolean> flags;
    private final FilterSet filterSet;

    AttributeSource(String deviceId, FilterSet filterSet, Map<String, Boolean> flags) {
        ids.put("device_id", deviceId);
        this.filterSet = filterSet;
        this.flags = flags;
    }

    // the user's id as it is when a configuration is evaluated
    @Override
    public void prepare(List<ActionConfig> actions, EvalContext context) {
        ids.put("user_id", filterSet.getUserId());
    }

    /**
     * Returns the live map itself, so a user_id written by a later prepare() shows through to
     * earlier callers.
     */
    @Override
    public Map<String, Object> getIds() { return ids; }

    Map<String, Boolean> getFlags() { return flags; }
}
