/*
 * Pairs the publishing PublishTask with the snapshot it carries, so a ResultsNotifier can reach
 * both.
 */
package com.apptimize;

final class ResultsHolder {
    final PublishTask outer;
    final ConfigSnapshot results;

    ResultsHolder(PublishTask outer, ConfigSnapshot results) {
        this.outer = outer;
        this.results = results;
    }
}
