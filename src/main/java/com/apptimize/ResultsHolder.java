package com.apptimize;

final class ResultsHolder {
    final PublishTask outer;
    final ConfigSnapshot newResultsV3;

    ResultsHolder(PublishTask outer, ConfigSnapshot newResultsV3) {
        this.outer = outer;
        this.newResultsV3 = newResultsV3;
    }
}
