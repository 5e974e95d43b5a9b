package com.apptimize;

import java.util.List;
import java.util.Map;

/** The device's ids and the experiment flags that configurations are evaluated with. */
class AttributeSource implements IdProvider {
    private final Map<String, Object> ids;
    private final Map<String, Boolean> flags;

    AttributeSource(Map<String, Object> ids, Map<String, Boolean> flags) {
        this.ids = ids;
        this.flags = flags;
    }

    // the ids are known before any action asks for them
    @Override
    public void prepare(List<ActionConfig> actions, EvalContext context) {
    }

    @Override
    public Map<String, Object> getIds() { return ids; }

    Map<String, Boolean> getFlags() { return flags; }
}
