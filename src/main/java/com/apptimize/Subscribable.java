/*
 * Callers pass a Runnable; subscribe returns nothing to say when it ran.
 */
package com.apptimize;

/** A source that calls back once it is ready. */
interface Subscribable {
    void subscribe(Runnable callback);
}
