/*
 * Delivers a ResultsHolder's results, together with its outer object's current source, to the
 * outer object's registered listeners in iteration order.
 */
package com.apptimize;

class ResultsNotifier implements Runnable {
    final ResultsHolder holder;

    ResultsNotifier(ResultsHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        int i = Flags.counter;
        for (ResultsListener resultsListener : holder.outer.listeners) {
            resultsListener.onResultsUpdated(holder.outer.getSource(), holder.results);
            if (i != 0) {
                break;
            }
        }
    }
}
