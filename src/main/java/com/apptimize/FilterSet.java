/*
 * Keeps one attribute map per RefreshTrigger, all created in the constructor so a lookup never
 * finds a missing map. update() writes one source's values, and for USER it also records each real
 * change in pending. getPendingAttributes() hands those changes over and empties pending. Readers
 * get copies, and every method holds the object's lock.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** The attributes that targeting filters on, kept apart by their source; the user's changes wait for the next upload. */
class FilterSet {
    private final Map<RefreshTrigger, Map<String, Object>> attributes = new EnumMap<>(RefreshTrigger.class);
    private final Map<String, Object> pending = new HashMap<>();

    FilterSet() {
        for (RefreshTrigger trigger : RefreshTrigger.values()) {
            attributes.put(trigger, new HashMap<String, Object>());
        }
    }

    // true when a value changed; a null value removes the attribute
    synchronized boolean update(RefreshTrigger trigger, Map<String, Object> values) {
        Map<String, Object> current = attributes.get(trigger);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Both put and remove return the prior value, so old is null when the key was new or
            // absent.
            Object old = value == null ? current.remove(entry.getKey()) : current.put(entry.getKey(), value);
            // For example, putting "age"=30 over 30 is not a change. Removing a key that was never
            // there compares null with null, which is also not a change.
            if (!Objects.equals(old, value)) {
                changed = true;
                // A removed user attribute is recorded as null in pending, so the removal still
                // shows up in getPendingAttributes().
                if (trigger == RefreshTrigger.USER) pending.put(entry.getKey(), value);
            }
        }
        return changed;
    }

    synchronized void clear(RefreshTrigger trigger) {
        // pending is left untouched, so attributes cleared here are not reported as changes.
        attributes.get(trigger).clear();
    }

    synchronized Map<String, Object> getAttributesByTrigger(RefreshTrigger trigger) {
        return new HashMap<>(attributes.get(trigger));
    }

    // the user's id, as the user id task keeps it among the user's attributes
    synchronized Object getUserId() {
        return attributes.get(RefreshTrigger.USER).get(SettingKeys.defaultSetting);
    }

    synchronized Map<String, Object> getAttributes() {
        return getAttributesByTrigger(RefreshTrigger.USER);
    }

    // the configuration's values, overridden by the device's, overridden by the user's
    synchronized Map<String, Object> getMergedAttributes() {
        Map<String, Object> merged = new HashMap<>(attributes.get(RefreshTrigger.CONFIG));
        // Later putAll calls overwrite earlier keys. For example, CONFIG a=1 and DEVICE a=2 with
        // no USER value gives a=2.
        merged.putAll(attributes.get(RefreshTrigger.DEVICE));
        merged.putAll(attributes.get(RefreshTrigger.USER));
        return merged;
    }

    // the user's changes since the last call
    synchronized Map<String, Object> getPendingAttributes() {
        Map<String, Object> changes = new HashMap<>(pending);
        // Copying and clearing under the same lock hands each recorded change over once.
        pending.clear();
        return changes;
    }
}
