/*
 * Callback receiving named events with their attributes, and elapsed-time values.
 */
package com.apptimize;

import java.util.Map;

public interface ResultListener {
    void onEvent(String name, EventType source, Map<String, Object> attributes);

    void onElapsed(long elapsed);
}
