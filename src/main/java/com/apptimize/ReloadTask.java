package com.apptimize;

/** After a refresh for changed attributes. */
class ReloadTask extends RefreshTask {
    ReloadTask(ExperimentManager owner) {
        super(owner);
    }
}
