package com.apptimize;

import android.app.Activity;

/** Passes app state changes on to a listener; a listener that throws is logged and stops neither the tracker nor the others. */
class ListenerWrapper implements AppStateListener {
    private static final String TAG = ListenerWrapper.class.getSimpleName();
    private final AppStateListener listener;

    ListenerWrapper(ConfigCache configCache, AppStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onForeground(Activity activity) {
        TaskRunner.run(TAG, () -> listener.onForeground(activity));
    }

    @Override
    public void onReturnFromBackground(Activity activity) {
        TaskRunner.run(TAG, () -> listener.onReturnFromBackground(activity));
    }

    @Override
    public void onBackground() {
        TaskRunner.run(TAG, listener::onBackground);
    }
}
