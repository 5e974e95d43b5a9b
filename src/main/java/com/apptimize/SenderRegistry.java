/*
 * Adds each sender to a list under the registry's lock; nothing is ever removed.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** The event senders that the SDK has made. */
class SenderRegistry {
    private final List<EventSender> senders = new ArrayList<>();

    synchronized void register(EventSender sender) {
        senders.add(sender);
    }
}
