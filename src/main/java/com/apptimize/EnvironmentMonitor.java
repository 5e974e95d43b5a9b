package com.apptimize;

/** Holds the state that EnvCheckTask refreshes while the SDK is enabled. */
class EnvironmentMonitor {
    StateStore controller;
}
