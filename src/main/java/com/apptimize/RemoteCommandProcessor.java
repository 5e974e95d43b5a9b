/*
 * Reacts to the editor connection's events. On connect it makes one ScreenshotUploader for that
 * connection and asks the runner for an activity, whose decor view it captures and uploads.
 * Disconnects do nothing, and incoming messages are only logged.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

/**
 * The editor connection's listener: once connected, sends the editor the resumed activity's screen with its view
 * hierarchy; logs the editor's messages. Also holds the static flag that guards the connection's alternative branches
 * (left at 0).
 */
class RemoteCommandProcessor implements ConnectionListener {
    static int instanceCount;
    private static final String TAG = RemoteCommandProcessor.class.getSimpleName();
    private final ServerConnection connection;
    private final TimerFactory timers;
    private final ActivityRunner runner;
    private final ViewHandlerRegistry registry;

    RemoteCommandProcessor(ServerConnection connection, TimerFactory timers, ActivityRunner runner, ViewHandlerRegistry registry) {
        this.connection = connection;
        this.timers = timers;
        this.runner = runner;
        this.registry = registry;
    }

    @Override
    public void onConnected() {
        // A new uploader is made for each connection, so screen state from an earlier connection
        // is never reused.
        final ScreenshotUploader uploader = new ScreenshotUploader(connection, timers);
        runner.dispatch(new ActivityListener() {
            public void onActivityAvailable(Activity activity) {
                // The activity's class name is the screen id sent with every frame.
                final String screen = activity.getClass().getName();
                final View root = activity.getWindow().getDecorView();
                root.post(new Runnable() { // once the root is laid out
                    public void run() {
                        // Runs from the view's message queue on the main thread, where
                        // captureViewData is read before upload stores it and triggers the first
                        // capture.
                        uploader.upload(screen, root, registry.getRegistry().captureViewData(root));
                    }
                });
            }
        });
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessage(JSONObject message) {
        Log.info(TAG, "editor message not handled: " + message);
    }
}
