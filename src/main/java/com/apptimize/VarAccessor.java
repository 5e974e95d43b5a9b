/*
 * Static getters that read an ApptimizeVar's default value, name, type and key straight from its
 * fields, which the shared package lets this class reach.
 */
package com.apptimize;

/** Reads the parts of an ApptimizeVar that its public face does not show. */
final class VarAccessor {
    static <T> T getDefaultValue(ApptimizeVar<T> var) { return var.defaultValue; }
    static <T> String getName(ApptimizeVar<T> var) { return var.name; }
    static <T> Class<T> getType(ApptimizeVar<T> var) { return var.type; }
    static <T> String getKey(ApptimizeVar<T> var) { return var.key; }
}
