package com.apptimize;

import java.util.ArrayList;

class RootComponentPath extends ArrayList<Experiment> {

    final Experiment rootComponent;
    final ExperimentManager owner;

    RootComponentPath(ExperimentManager owner, Experiment component) {
        this.owner = owner;
        this.rootComponent = component;
        add(rootComponent);
    }

}
