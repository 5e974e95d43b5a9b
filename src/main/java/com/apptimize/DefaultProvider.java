/*
 * Implements ExperimentProvider without declaring any members of its own.
 */
package com.apptimize;

class DefaultProvider implements ExperimentProvider {
}
