/*
 * Adapts a TaskHost to Runnable, so runTask runs wherever a Runnable is accepted.
 */
package com.apptimize;

class TaskRunnable implements Runnable {
    final TaskHost owner;

    TaskRunnable(TaskHost owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.runTask();
    }

}
