/*
 * List of experiments that starts with one root entry and keeps references to that root and its
 * manager.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<Experiment> {

    final Experiment rootComponent;
    final ExperimentManager owner;

    RootComponentList(ExperimentManager owner, Experiment component) {
        this.owner = owner;
        this.rootComponent = component;
        add(rootComponent);
    }

}
