/*
 * A ValueSource whose value is its text with placeholders filled from the event context's
 * parameters. The value is null when substitution fails on an encoding.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;

/** A text with the context's parameters put in its placeholders. */
final class FormatSource extends ValueSource {
    FormatSource(String format) {
        super(Condition.strings[83], format);
    }

    @Override
    Object getValue(EventContext context) {
        try {
            return Condition.substitutePlaceholders(text, context.getParameters());
        } catch (UnsupportedEncodingException e) {
            // An encoding failure yields null instead of propagating, so getValue() never throws
            // UnsupportedEncodingException.
            return null;
        }
    }
}
