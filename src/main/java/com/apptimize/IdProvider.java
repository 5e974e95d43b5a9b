/*
 * Implementations receive a configuration's actions and evaluation context through prepare() and
 * give the resulting ids by name through getIds().
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Gives the user's ids for a configuration's actions. */
interface IdProvider {
    void prepare(List<ActionConfig> actions, EvalContext context);

    Map<String, Object> getIds();
}
