/*
 * Maps enum ordinals to fixed case numbers, so the numbering stays the same if the enum constants
 * are reordered; a constant that is not listed keeps 0. For example, BACKGROUND maps to 3.
 */
package com.apptimize;

/** The case numbers of ActivityTracker's switches, by enum ordinal. */
final class TrackerSwitchMaps {
    static final int[] byState = new int[AppState.values().length];
    static final int[] byTransition = new int[AppTransition.values().length];

    static {
        byState[AppState.FOREGROUND.ordinal()] = 1;
        byState[AppState.BACKGROUNDING.ordinal()] = 2;
        byState[AppState.BACKGROUND.ordinal()] = 3;
        byState[AppState.INITIAL.ordinal()] = 4;
        byTransition[AppTransition.RETURNED.ordinal()] = 1;
        byTransition[AppTransition.BACKGROUNDED.ordinal()] = 2;
        byTransition[AppTransition.STARTED.ordinal()] = 3;
    }
}
