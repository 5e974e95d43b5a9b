/*
 * Defers applying a test variant: run calls ExperimentManager.applyVariant with the node and
 * first-run flag captured at construction, so the call can be posted to run later.
 */
package com.apptimize;

class VariantRunnable implements Runnable
{
    final ExperimentManager experimentManager;
    final TestNode abVariant;
    final boolean firstRun;

    VariantRunnable(final ExperimentManager experimentManager,
                           final TestNode abVariant,
                           final boolean firstRun) {
        this.experimentManager = experimentManager;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        experimentManager.applyVariant(abVariant, firstRun);
    }
}
