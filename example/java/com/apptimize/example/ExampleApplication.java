/*
 * Starts the SDK from Application.onCreate, before any activity of the app is created.
 */
package com.apptimize.example;

import android.app.Application;

import com.apptimize.ApptimizeInitializer;

/** The host app: it starts the SDK when it starts. */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApptimizeInitializer.initialize();
    }
}
