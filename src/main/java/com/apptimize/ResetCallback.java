/*
 * Cancel listener that, when a cancel is signalled, clears the enrolled state of the experiment
 * manager it was built with.
 */
package com.apptimize;

class ResetCallback implements CancelListener {

    final ExperimentManager owner;

    private ResetCallback(ExperimentManager owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {
        owner.clearEnrolled();
    }
}
