/*
 * Calls each listener with an empty done callback and runs the final action straight after the
 * loop, unlike ListenerTask, which waits for each callback.
 */
package com.apptimize;

/** Tells the listeners of a configuration without waiting for them, then runs the final action. */
final class NotifyTask implements Runnable {
    /**
     * One shared empty callback, so a listener calling it has no effect here.
     */
    private static final Runnable DONE = () -> { };
    private final ListenerList<UpdateListener> listeners;
    private final Runnable finalAction;
    private final ExperimentConfig config;

    NotifyTask(ListenerList<UpdateListener> listeners, Runnable finalAction, ExperimentConfig config) {
        this.listeners = listeners;
        this.finalAction = finalAction;
        this.config = config;
    }

    @Override
    public void run() {
        for (UpdateListener listener : listeners) {
            listener.onUpdate(config, DONE);
        }
        finalAction.run();
    }
}
