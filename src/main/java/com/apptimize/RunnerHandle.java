/*
 * Holds one ActivityRunner for other code to reach.
 */
package com.apptimize;

class RunnerHandle {
    final ActivityRunner runner;

    RunnerHandle(ActivityRunner runner) {
        this.runner = runner;
    }
}
