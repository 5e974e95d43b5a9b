/*
 * Accepts a map entry only when the experiment namespace returns null for its key's unqualified
 * key.
 */
package com.apptimize;

import java.util.Map;

final class UnqualifiedKeyFilter implements EntryFilter {
    @Override
    public boolean accept(Map.Entry<String, Object> entry) {
        return ExperimentController.namespace.getUnqualifiedKey(entry.getKey()) == null;
    }
}
