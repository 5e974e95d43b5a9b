/*
 * A ValueSource whose value is its own text, whatever the event context.
 */
package com.apptimize;

final class ConstantSource extends ValueSource {
    ConstantSource(String value) {
        super(Condition.strings[72], value);
    }

    @Override
    Object getValue(EventContext context) {
        return text;
    }
}
