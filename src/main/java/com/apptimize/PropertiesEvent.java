/*
 * Only create makes one, because the constructor is private; the base is given 2.
 */
package com.apptimize;

/** The attributes that the app sets, under a name. */
final class PropertiesEvent extends EventBuilder<PropertiesEvent, Flags> {
    private PropertiesEvent() { super(2); }

    static PropertiesEvent create() { return new PropertiesEvent(); }
}
