/*
 * Evaluates, for an event context, to the URL template that its metadata holds under the key, and
 * to null when the context has no metadata.
 */
package com.apptimize;

/** The URL template that the metadata holds under a key. */
final class KeySource extends ValueSource {
    final String key;

    KeySource(String key) {
        super(Condition.strings[78], key);
        this.key = key;
    }

    @Override
    Object getValue(EventContext context) {
        return context.getMetadata() != null ? context.getMetadata().getUrlTemplates().get(key) : null;
    }
}
