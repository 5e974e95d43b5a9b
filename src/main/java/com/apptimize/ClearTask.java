package com.apptimize;

/** After a refresh for cleared attributes. */
class ClearTask extends RefreshTask {
    ClearTask(ExperimentManager owner) {
        super(owner);
    }
}
