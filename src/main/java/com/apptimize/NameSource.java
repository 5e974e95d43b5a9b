/*
 * Looks up its name in the context's value lookup, and gives null when the context has no lookup.
 */
package com.apptimize;

/** A value of the context's lookup, by name. */
final class NameSource extends ValueSource {
    NameSource(String name) {
        super(Condition.strings[79], name);
    }

    @Override
    Object getValue(EventContext context) {
        return context.getValueLookup() != null ? context.getValueLookup().get(text) : null;
    }
}
