package com.apptimize;

final class ConditionalPersistTask implements Runnable {

    final SdkEnvironment env;
    final PendingEventBuffer persister;

    ConditionalPersistTask(SdkEnvironment env, PendingEventBuffer persister) {
        this.env = env;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (env.getSettings().isPersistenceEnabled()) {
            persister.persist();
        }
    }

}
