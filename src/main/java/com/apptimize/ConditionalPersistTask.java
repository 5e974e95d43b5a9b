/*
 * Runnable that flushes the pending event buffer, but only if the context's options have
 * persistence enabled at the moment it runs.
 */
package com.apptimize;

final class ConditionalPersistTask implements Runnable {

    final ApptimizeContext env;
    final PendingEventBuffer persister;

    ConditionalPersistTask(ApptimizeContext env, PendingEventBuffer persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.getOptions().isPersistenceEnabled()) {
            persister.flush();
        }
    }

}
