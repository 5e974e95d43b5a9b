/*
 * A read-only view of values, metadata, parameters, an index and named attributes, used for
 * condition evaluation.
 */
package com.apptimize;

import java.util.Map;

/** What conditions are evaluated against. */
interface EventContext {
    ValueLookup getValueLookup();

    ConfigModel getMetadata();

    Map<String, Object> getParameters();

    int getIndex();

    Object getAttribute(String name);
}
