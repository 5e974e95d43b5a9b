/*
 * check schedules an EnvCheckTask, given this monitor and the context, on the context's
 * dispatcher. As an app-state listener it calls check only when the app returns from background;
 * foreground and background events do nothing.
 */
package com.apptimize;

import android.app.Activity;

/** Has EnvCheckTask refresh its controller, the configuration fetch, on the SDK's thread: when checked and when the app returns. */
class EnvironmentMonitor implements AppStateListener {
    final ConfigFetcher controller;
    private final ApptimizeContext env;

    EnvironmentMonitor(ConfigFetcher controller, ApptimizeContext env) {
        this.controller = controller;
        this.env = env;
    }

    void check() {
        env.getDispatcher().execute(new EnvCheckTask(this, env));
    }

    @Override
    public void onForeground(Activity activity) {
    }

    @Override
    public void onReturnFromBackground(Activity activity) {
        check();
    }

    @Override
    public void onBackground() {
    }
}
