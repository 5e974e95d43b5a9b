/*
 * Drives the example app under Robolectric and prints what the SDK did, in this order: its log
 * from the app's start, whether that start ran, each app-state change, the welcome text, the user
 * attributes and the rows of the events table in apptimize.db. The application, and so the SDK's
 * start, is created before run() begins, which is why its log is replayed from ShadowLog first.
 * The activity is then set up, sent to the background and brought back. The SDK's own threads get
 * time to finish before the stored state is read.
 */
package com.apptimize;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.apptimize.example.ExampleActivity;
import com.apptimize.example.ExampleApplication;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Runs the example app under Robolectric and prints what the SDK did: its log, the app states and the stored events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        System.out.println("== the SDK's log while the app started:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A log item's type is an android.util.Log priority from 2 to 7, so the string maps
            // VERBOSE to V through ASSERT to A; the regex drops each whitespace-led "at ..."
            // stack-frame line from the message.
            System.out.println("   " + "--VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg.replaceAll("\\s+at .*", "").trim()
                    + (item.throwable == null ? "" : " " + item.throwable));
        }
        // From here each new log line is written to standard out as soon as it is logged.
        ShadowLog.stream = System.out;
        System.out.println("== the app started; the SDK's start ran: " + (Apptimize.dataStore != null)
                + "; the app key was refused: " + Apptimize.dataStore.isDisabled + " (the app's calls then have no effect)");
        Apptimize.activityTracker.addListener(new AppStateListener() {
            public void onForeground(Activity activity) {
                System.out.println("== app state: foreground (" + activity.getClass().getSimpleName() + ")");
            }

            public void onReturnFromBackground(Activity activity) {
                System.out.println("== app state: returned from the background");
            }

            public void onBackground() {
                System.out.println("== app state: background");
            }
        });
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        android.view.ViewGroup content = screen.get().findViewById(android.R.id.content);
        System.out.println("== the welcome text shown (the variable's value): " + ((android.widget.TextView) content.getChildAt(0)).getText());
        // Sends the app to the background and back, with 700 ms of main-looper time between the
        // stop and the start.
        screen.pause().stop();
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
        screen.start().resume();
        ShadowLooper.idleMainLooper();
        // Real time for work on the SDK's background executors; the looper is idled again so that
        // what they posted to the main thread runs.
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        System.out.println("== user attributes (the user id, under its hidden key): " + Apptimize.dataStore.getUserAttributes());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("apptimize.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor events = db.rawQuery("SELECT seq, body FROM events ORDER BY id", null)) {
            System.out.println("== events stored: " + events.getCount());
            while (events.moveToNext()) {
                System.out.println("   #" + events.getLong(0) + " " + events.getString(1));
            }
        }
        db.close();
    }
}
