/*
 * ELEMENT gives "element." and CUSTOM gives an empty prefix; Locale.ROOT keeps the lowercasing
 * independent of the device language.
 */
package com.apptimize;

import java.util.Locale;

/** The kinds of tracked events; all but custom events have their stats key prefixed with their kind. */
public enum EventType {
    CUSTOM, ELEMENT, INTERACTION, INTERNAL, LIFECYCLE;

    String getV3Prefix() {
        return this == CUSTOM ? "" : name().toLowerCase(Locale.ROOT) + '.';
    }
}
