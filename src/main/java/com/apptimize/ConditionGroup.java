/*
 * Implemented by nodes that carry conditions; ContextFilter requires every one of them to evaluate
 * to TRUE.
 */
package com.apptimize;

import java.util.List;

interface ConditionGroup {
    List<Condition> getConditions();
}
