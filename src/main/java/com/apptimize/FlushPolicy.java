/*
 * HandleEventTask passes one of these to the sender together with each event.
 */
package com.apptimize;

/** Whether an event is written to the store at once or with the next batch. */
enum FlushPolicy {
    IMMEDIATE, DEFERRED
}
