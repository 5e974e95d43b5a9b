/*
 * Tests ActivityTracker and ActivityRunner through a fresh start, with Robolectric
 * ActivityControllers driving activities through their lifecycle. Recorder listeners append
 * "<name> <state>" to told and the activity they were given to with, so each test compares both
 * lists. The logged helper scans ShadowLog for a tag, level and message part.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * The app states heard, in order, as listener name plus state.
     */
    private final List<String> told = new ArrayList<>();
    /**
     * The activity passed with each foreground or return, matched to told by position; backgrounds
     * add nothing.
     */
    private final List<Activity> with = new ArrayList<>();

    @Before
    public void setUp() {
        Apptimize.context = null; // a fresh start for this test's Application
        ShadowLog.clear();
        Apptimize.initialize();
    }

    /**
     * Returns true when some message under the tag, at that level, contains part.
     */
    private static boolean logged(String tag, int level, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == level && item.msg.contains(part)) return true;
        }
        return false;
    }

    private AppStateListener recorder(final String name) {
        return new AppStateListener() {
            public void onForeground(Activity activity) { told.add(name + " foreground"); with.add(activity); }
            public void onReturnFromBackground(Activity activity) { told.add(name + " return"); with.add(activity); }
            public void onBackground() { told.add(name + " background"); }
        };
    }

    // Through the start: the Application's activity callbacks reach ActivityTracker, whose app states reach
    // its listeners. The background is immediate: the check for the watched caller compares with hidden names ("").
    @Test
    public void activityStartsAndStopsBecomeAppStates() {
        Apptimize.activityTracker.addListener(new AppStateListener() { // a listener that throws stops no other
            public void onForeground(Activity activity) { throw new IllegalStateException("listener"); }
            public void onReturnFromBackground(Activity activity) { }
            public void onBackground() { }
        });
        Apptimize.activityTracker.addListener(recorder("a"));
        // Two started activities give one foreground only: the second starts while the app is
        // already in front.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop(); // one activity is still started
        assertEquals(List.of("a foreground"), told);
        // The throwing listener's exception is logged by ListenerWrapper, and the recorder still
        // heard the foreground.
        assertTrue(logged("ListenerWrapper", android.util.Log.ERROR, "task failed\njava.lang.IllegalStateException: listener"));

        second.pause().stop(); // the last started one stops: background at once, no 600 ms wait
        assertEquals("a background", told.get(1));
        // Restarting and resuming a stopped activity is reported as a return from the background,
        // not as a new foreground.
        second.restart().resume();
        assertEquals(List.of("a foreground", "a background", "a return"), told);

        Apptimize.activityTracker.addListener(recorder("late")); // a new listener is brought up to the last state
        assertEquals("late return", told.get(3));
        // The first activity came with the foreground, and the second with both the return and the
        // late listener's return.
        assertEquals(List.of(first.get(), second.get(), second.get()), with);
        ShadowLooper.idleMainLooper(); // no background left pending
        assertEquals(4, told.size());

        // ActivityLifecycleTracker looks up Activity's methods by hidden names: each look-up fails and is logged
        assertTrue(logged("ActivityLifecycleTracker", android.util.Log.ERROR, "NoSuchMethodException: android.app.Activity."));
    }

    // ActivityRunner runs work on the resumed activity's UI thread: at once when it is there (or inline when
    // already inside the runner's work), else when an activity resumes; nothing after the activity is destroyed.
    @Test
    public void activityRunnerWorksOnTheResumedActivity() {
        final ActivityRunner runner = Apptimize.activityRunner;
        final List<String> ran = new ArrayList<>();
        // Posted before any activity exists, so the work waits.
        runner.postOnMain(() -> {
            ran.add("first");
            runner.checkRunning();
            runner.postOnMain(() -> ran.add("nested")); // inside the runner's work: inline
            ran.add("after nested");
        });
        assertTrue(ran.isEmpty()); // no activity yet: waits
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // "nested" comes before "after nested", so the nested post ran inline.
        assertEquals(List.of("first", "nested", "after nested"), ran);
        // checkActivity is called on the activity the work ran on.
        runner.checkActivity(activity);
        try {
            runner.checkRunning(); // outside the runner's work
            fail();
        } catch (IllegalStateException expected) {
        }

        runner.post(new View(activity), () -> { throw new IllegalStateException("work"); }); // on the main thread: inline
        assertTrue(logged("ActivityRunner", android.util.Log.ERROR, "task failed\njava.lang.IllegalStateException: work"));

        // Once the activity is destroyed, the new work waits: ran stays at three entries until
        // another activity resumes.
        controller.pause().stop().destroy();
        runner.postOnMain(() -> ran.add("later"));
        assertEquals(3, ran.size());
        // A new activity resumes and the waiting work runs on it, becoming the fourth entry.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("later", ran.get(3));
    }
}
