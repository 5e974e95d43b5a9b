package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** A copy of the listeners, taken when a task starts. */
final class ListenerList<T> extends ArrayList<T> {
    private ListenerList(List<T> listeners) {
        super(listeners);
    }

    static <T> ListenerList<T> of(List<T> listeners) {
        return new ListenerList<>(listeners);
    }
}
