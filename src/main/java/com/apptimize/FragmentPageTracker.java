/*
 * Tracks fragments weakly and passes page changes out to listeners. attachedFragments and
 * primaryNavigationStates hold weak keys, so a fragment that is otherwise unreachable drops out
 * without being removed. bindPage() sends a page to every listener, or tells each listener to
 * unbind the view when the page is null.
 */
package com.apptimize;

import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The fragment pages shown in the app's views, told to the registered ActivityViewListeners. */
class FragmentPageTracker {
    final Set<Object> attachedFragments = Collections.newSetFromMap(new WeakHashMap<>());
    final Map<Object, Boolean> primaryNavigationStates = new WeakHashMap<>();
    boolean ignorePreloadPages;
    /**
     * Copy-on-write, so a listener can register while bindPage() is iterating without a
     * ConcurrentModificationException.
     */
    private final List<ActivityViewListener> listeners = new CopyOnWriteArrayList<>();

    FragmentPageTracker(ClassLoader classLoader) {
    }

    void register(ActivityViewListener listener) {
        listeners.add(listener);
    }

    // A page is the fragment's class at its adapter position.
    Object createPage(Object fragment, View view, Integer adapterPosition) {
        // Fragments of the same class at the same position give equal pages, because List equality
        // compares elements; for example both give [class name, 2].
        return Arrays.asList(fragment.getClass().getName(), adapterPosition);
    }

    void bindPage(Object page, View view) {
        for (ActivityViewListener listener : listeners) {
            if (page == null) {
                listener.unbind(view);
            } else {
                listener.bindView(page, view);
            }
        }
    }

    static void removeAttached(FragmentPageTracker tracker, Object fragment, Integer adapterPosition) {
        // Removes the fragment by identity from the weak set. A fragment that is not there is
        // ignored.
        tracker.attachedFragments.remove(fragment);
    }
}
