package com.apptimize;

/** Tells the listeners of a configuration one after another, each once the one before is done, then runs the final action. */
final class ListenerTask implements Runnable {
    private final ListenerList<UpdateListener> listeners;
    private final Runnable finalAction;
    private final ExperimentConfig config;
    private final int index;

    ListenerTask(ListenerList<UpdateListener> listeners, Runnable finalAction, ExperimentConfig config) {
        this(listeners, finalAction, config, 0);
    }

    private ListenerTask(ListenerList<UpdateListener> listeners, Runnable finalAction, ExperimentConfig config, int index) {
        this.listeners = listeners;
        this.finalAction = finalAction;
        this.config = config;
        this.index = index;
    }

    @Override
    public void run() {
        if (index < listeners.size()) {
            listeners.get(index).onUpdate(config, new ListenerTask(listeners, finalAction, config, index + 1));
        } else {
            finalAction.run();
        }
    }
}
