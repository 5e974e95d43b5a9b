/*
 * Looks up its text as an attribute name in the event context each time a value is requested.
 */
package com.apptimize;

/** An attribute of the user or device. */
final class ContextSource extends ValueSource {
    ContextSource(String attribute, ApptimizeContext provider) {
        super(Condition.strings[82], attribute);
    }

    @Override
    Object getValue(EventContext context) {
        return context.getAttribute(text);
    }
}
