/*
 * Tests ExperimentManager, reached as Apptimize.dataStore, after a fresh start in every test.
 * Enrolment changes notify processed listeners. The enrolments are written into
 * apptimize-state.json in the app's files dir only when a readable record is already there.
 * Listeners added to Apptimize.manager append to seen, so tests compare that list, and log counts
 * come from ShadowLog under the ExperimentManager tag.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Enrolment in tests, what is kept of it, and what the app is told of its tests. */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {
    /**
     * The record persist reads and rewrites; tests write it with write() and read it back with
     * stored().
     */
    private final File state = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apptimize-state.json");
    private final List<String> seen = new ArrayList<>();
    /**
     * Kept in a field so a test can remove this exact listener again.
     */
    private final Apptimize.OnExperimentsProcessedListener processed = () -> seen.add("processed");

    // as StartTest: the start's statics outlive a test, so each test stops the last start and starts anew
    @Before
    public void startAnew() {
        if (Apptimize.dataStore != null) {
            // Shuts down the previous test's store before the statics are nulled, so it stops
            // working on the shared state file.
            Apptimize.dataStore.shutdown();
        }
        Apptimize.context = null;
        Apptimize.dataStore = null;
        Apptimize.manager = null;
        Apptimize.initialize();
        // Both listeners append to seen: "processed" for each processed change and "run <test>"
        // for each run.
        Apptimize.manager.addProcessedListener(processed);
        Apptimize.manager.addRunListener((test, variant, first) -> seen.add("run " + test));
    }

    @Test
    public void enrolmentsRefreshAndTellProcessedListenersButNothingIsStoredWithoutARecord() {
        ExperimentManager m = Apptimize.dataStore;
        // A baseline, because earlier logs under the tag can remain; only the increase counts.
        long before = emptyDebugs();
        m.enrollId(5L);
        m.unenroll(5L);
        m.clearEnrolled();
        // Each of the three changes tells the processed listener once, and none of them runs a
        // test.
        assertEquals(Arrays.asList("processed", "processed", "processed"), seen);
        // no record is kept (records come from configurations, unreadable under the hidden keys): each persist stops, logged
        assertEquals(before + 3, emptyDebugs());
        assertFalse(state.exists());

        Apptimize.manager.removeProcessedListener(processed);
        m.enrollId(6L);
        // With its listener removed, enrolling 6 adds nothing, so seen stays at 3.
        assertEquals(3, seen.size());
    }

    @Test
    public void persistRewritesTheEnrolmentsOfTheStoredRecord() throws Exception {
        ExperimentManager m = Apptimize.dataStore;
        // a readable record (one without a configuration): its enrolments become the manager's, the rest is kept
        write("{\"restored\":[5],\"time\":1,\"session\":\"s\"}");
        m.enrollId(6L);
        // The restored array becomes the manager's enrolments, [6] and not [5,6], while session
        // and time keep their values.
        assertEquals("[6]", stored().getJSONArray("restored").toString());
        assertEquals("s", stored().getString("session"));
        assertEquals(1, stored().getLong("time"));
        m.unenroll(6L);
        assertEquals("[]", stored().getJSONArray("restored").toString());

        // once shut down, enrolment does nothing
        m.shutdown();
        m.enrollId(8L);
        assertEquals("[]", stored().getJSONArray("restored").toString());
        // Only the enrol and unenrol before the shutdown were reported, so seen holds two entries.
        assertEquals(2, seen.size());
    }

    @Test
    public void markEnrolledAndTestInfoWithoutAConfiguration() {
        ExperimentManager m = Apptimize.dataStore;
        final List<Long> elapsed = new ArrayList<>();
        m.addTrackListener(new ResultListener() {
            public void onEvent(String name, EventType source, Map<String, Object> attributes) {
            }

            public void onElapsed(long id) {
                elapsed.add(id);
            }
        });
        m.markEnrolled(7);
        // Marking the same id twice reports its elapsed time only once.
        m.markEnrolled(7);
        // its time reported once; not a test the configuration runs
        assertEquals(Collections.singletonList(7L), elapsed);
        assertTrue(seen.isEmpty());

        assertTrue(Apptimize.manager.getTestInfos().isEmpty());
        assertTrue(Apptimize.manager.getTimestampedValues().isEmpty());
    }

    private void write(String json) throws Exception {
        Files.write(state.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject stored() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8));
    }

    private static long emptyDebugs() {
        return ShadowLog.getLogsForTag("ExperimentManager").stream().filter(l -> l.type == Log.DEBUG && l.msg.isEmpty()).count();
    }
}
