package com.apptimize;

class ResultsNotifier implements Runnable {
    final ResultsHolder holder;

    ResultsNotifier(ResultsHolder me) {
        this.holder = me;
    }

    @Override
    public void run() {
        int i = Flags.counter;
        for (ResultsListener resultsListener : holder.outer.listeners) {
            resultsListener.onResultsUpdated(holder.outer.getSource(), holder.newResultsV3);
            if (i != 0) {
                break;
            }
        }
    }
}
