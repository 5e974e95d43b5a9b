/*
 * Holds the user and device state that conditions are evaluated against. withIds, withTags and
 * withPriority never change this instance; each returns a clone with one field swapped. Attribute
 * lookup searches the merged parameters first, then flags, then categories.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The user's and device's state that a configuration is evaluated in. */
final class EvalContext implements EventContext, Cloneable {
    private final ValueLookup lookup;
    private final Map<String, Object> userAttributes;
    private final Map<String, Object> attributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> customAttributes;
    private final Map<String, Set<String>> categories;
    private final ConfigModel metadata;
    private final int treatmentId;
    /**
     * These start empty so getParameters and the copies work before any ids or tags are set.
     */
    private Map<String, Object> ids = Collections.emptyMap();
    private Set<String> tags = Collections.emptySet();
    private int priority;

    EvalContext(ValueLookup lookup, Map<String, Object> userAttributes, Map<String, Object> attributes,
                Map<String, Boolean> flags, List<Map<String, Object>> customAttributes,
                Map<String, Set<String>> categories, ConfigModel metadata, int treatmentId) {
        this.lookup = lookup;
        this.userAttributes = userAttributes;
        this.attributes = attributes;
        this.flags = flags;
        this.customAttributes = customAttributes;
        this.categories = categories;
        this.metadata = metadata;
        this.treatmentId = treatmentId;
    }

    EvalContext withIds(Map<String, Object> ids) {
        EvalContext copy = copy();
        copy.ids = ids;
        return copy;
    }

    EvalContext withTags(Set<String> tags) {
        EvalContext copy = copy();
        copy.tags = tags;
        return copy;
    }

    EvalContext withPriority(int priority) {
        EvalContext copy = copy();
        copy.priority = priority;
        return copy;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares every map, list and set with this
     * instance. The class implements Cloneable, so the exception branch cannot be reached.
     */
    private EvalContext copy() {
        try {
            return (EvalContext) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    Map<String, Object> getIds() {
        return ids;
    }

    @Override
    public ValueLookup getValueLookup() {
        return lookup;
    }

    @Override
    public ConfigModel getMetadata() {
        return metadata;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Later puts win: attributes override userAttributes, and ids override both. For example,
        // user {a:1}, attributes {a:2} and ids {} give {a:2}.
        Map<String, Object> parameters = new HashMap<>(userAttributes);
        parameters.putAll(attributes);
        parameters.putAll(ids);
        return parameters;
    }

    @Override
    public int getIndex() {
        return treatmentId;
    }

    @Override
    public Object getAttribute(String name) {
        // A fresh merged map is built on every call. A key stored with a null value falls through
        // to the next source, just like an absent key.
        Object value = getParameters().get(name);
        if (value == null) {
            value = flags.get(name);
        }
        // Categories are consulted last; if none of the four sources has the name, the result is
        // null.
        return value != null ? value : categories.get(name);
    }
}
