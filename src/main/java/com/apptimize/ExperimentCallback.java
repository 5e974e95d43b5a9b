package com.apptimize;

/** A callback that the app registers with the experiment manager (addCallback). */
public interface ExperimentCallback {
}
