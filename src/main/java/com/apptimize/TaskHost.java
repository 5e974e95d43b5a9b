/*
 * A single callback interface: runTask takes nothing and returns nothing.
 */
package com.apptimize;

interface TaskHost {
    void runTask();
}
