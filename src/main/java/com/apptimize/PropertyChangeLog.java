/*
 * Writes one debug line naming the property and the setter, with a Throwable that is never thrown
 * but carries the caller's stack into the log.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Logs who changed a followed property (when Config.logPropertyChanges): the setter and the calling stack. */
class PropertyChangeLog {
    static void record(PropertyBuilder<?, ?, ?> property, Method method) {
        Log.debug(PropertyChangeLog.class.getSimpleName(), property.getName() + ": " + method, new Throwable());
    }
}
