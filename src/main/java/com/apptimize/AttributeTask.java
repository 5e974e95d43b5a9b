/*
 * A HashMap that starts with the single name-to-value entry given at construction.
 */
package com.apptimize;

import java.util.HashMap;

/** The attributes map of one attribute that the app sets. */
class AttributeTask extends HashMap<String, Object> {
    AttributeTask(ExperimentManager owner, String name, Object value) {
        put(name, value);
    }
}
