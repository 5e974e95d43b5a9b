/*
 * One object both supplies the current tags and hears configuration updates.
 */
package com.apptimize;

import java.util.Set;

/** Gives the tags a configuration is evaluated with; it is also told of each new configuration. */
interface TagProvider extends UpdateListener {
    Set<String> getTags();
}
