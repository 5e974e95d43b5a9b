package com.apptimize;

/** What ProviderFactory hands out. */
interface ExperimentProvider {
}
