package com.apptimize;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK's start and what the app does through it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    // Robolectric keeps one class loader for tests of one configuration, so Apptimize's statics outlive a test
    // while each test gets a new Application: every test stops the last start (its timers) and starts the SDK anew.
    @Before
    public void forgetLastStart() {
        if (Apptimize.dataStore != null) {
            Apptimize.dataStore.shutdown();
        }
        Apptimize.context = null;
        Apptimize.dataStore = null;
        Apptimize.manager = null;
        Apptimize.eventSender = null;
        Apptimize.activityTracker = null;
        Apptimize.activityRunner = null;
        Apptimize.apiClient = null;
        Apptimize.viewRegistry = null;
        Apptimize.runtime = null;
        Apptimize.stateChecker = null;
        Apptimize.offlineMode = false;
        Apptimize.pendingValues.clear();
    }

    @Test
    public void startCreatesThePartsOnce() {
        Apptimize.initialize();
        ExperimentManager dataStore = Apptimize.dataStore;
        ExperimentManager2 manager = Apptimize.manager;
        EventSender sender = Apptimize.eventSender;
        ActivityTracker tracker = Apptimize.activityTracker;
        assertNotNull(dataStore);
        assertNotNull(manager);
        assertNotNull(sender);
        assertNotNull(tracker);

        Apptimize.initialize();
        assertSame(dataStore, Apptimize.dataStore);
        assertSame(manager, Apptimize.manager);
        assertSame(sender, Apptimize.eventSender);
        assertSame(tracker, Apptimize.activityTracker);
    }

    @Test
    public void aRefusedKeyLeavesTheAppsCallsWithoutEffectAndTheJobsBehindTheCheckWork() throws Exception {
        Apptimize.initialize();
        Apptimize.track("refused");
        Apptimize.track("refused", 2.0);
        Apptimize.setUserAttribute("a", "b");
        Apptimize.setCustomerUserId("u");
        sdkTasksDone();
        assertEquals("d", Apptimize.getValue(new ApptimizeVar<>("v", String.class, null, "d")));
        final List<String> ran = new ArrayList<>();
        Apptimize.runTest("t", new ApptimizeTest() {
            public void baseline() {
                ran.add("baseline");
            }
        });
        assertEquals(Collections.singletonList("baseline"), ran);
        assertTrue(Apptimize.getTestInfo().isEmpty());
        assertTrue(Apptimize.dataStore.getUserAttributes().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Apptimize").stream().anyMatch(l -> l.msg.equals("track has no effect: the app key was refused")));

        Apptimize.dataStore.trackEvent("x");
        Apptimize.dataStore.trackEvent("y");
        assertEquals(Arrays.asList("1 1 x", "2 2 y"), stored(2));
    }

    @Test
    public void aDeviceListedByTheServerStopsTheSdk() throws Exception {
        Apptimize.initialize();
        // the ids are read under ConfigCache's hidden key and compared with the hidden device string: both are ""
        Apptimize.stateChecker.applyResponse(new JSONObject().put("", new JSONArray().put("")));

        new UserIdUpdateTask("u").run();
        Apptimize.dataStore.trackEvent("x");
        assertTrue(Apptimize.dataStore.getUserAttributes().isEmpty());
        assertTrue(stored(1).isEmpty());
    }

    @Test
    public void uploadWithoutConfigurationLogsAndKeepsEvents() throws Exception {
        Apptimize.initialize();
        Apptimize.dataStore.trackEvent("x");
        assertEquals(1, stored(1).size());
        long before = emptyErrors();

        Apptimize.dataStore.uploadEvents();

        assertEquals(before + 1, emptyErrors());
        assertEquals(Collections.singletonList("1 1 x"), stored(1));
    }

    @Test
    public void valuesAndTestsGiveDefaultsAndBaselines() {
        Apptimize.initialize();
        assertEquals("d", Apptimize.manager.getVariableValue(new ApptimizeVar<>("v", String.class, null, "d")));

        final List<String> ran = new ArrayList<>();
        Apptimize.manager.runTest("t", new ApptimizeTest() {
            public void baseline() {
                ran.add("baseline");
            }

            public void variation1() {
                ran.add("variation1");
            }
        });
        assertEquals(Collections.singletonList("baseline"), ran);
        // the variant's method name is a hidden string: the method is not found, a warning names the test
        assertTrue(ShadowLog.getLogsForTag("ExperimentManager2").stream().anyMatch(l -> l.type == Log.WARN && l.msg.equals("t")));
    }

    @Test
    public void userIdAndOfflineMode() throws Exception {
        Apptimize.setCustomerUserId("u");
        sdkTasksDone();
        assertEquals("u", Apptimize.pendingValues.get(SettingKeys.defaultSetting));

        Apptimize.initialize();
        assertEquals(Collections.singletonMap(SettingKeys.defaultSetting, "u"), Apptimize.dataStore.getUserAttributes());
        assertTrue(Apptimize.pendingValues.isEmpty());

        new UserIdUpdateTask("v").run();
        new OfflineStateUpdater(true).run();
        assertEquals(Collections.singletonMap(SettingKeys.defaultSetting, "v"), Apptimize.dataStore.getUserAttributes());
        assertTrue(Apptimize.runtime.isOffline());

        final List<String> outcome = new ArrayList<>();
        Apptimize.apiClient.fetchKeys(null, new ResponseListener<Set<String>>() {
            public void onSkipped() {
                outcome.add("skipped");
            }

            public void onFinish() {
                outcome.add("finished");
            }
        });
        assertEquals(Collections.singletonList("skipped"), outcome);
    }

    private static void sdkTasksDone() throws Exception {
        ThreadPool.taskExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static long emptyErrors() {
        return ShadowLog.getLogsForTag("ExperimentManager").stream().filter(l -> l.type == Log.ERROR && l.msg.isEmpty()).count();
    }

    // "seq sequence name" of each stored event, once at least n are stored (the buffer is flushed every 2 s)
    private static List<String> stored(int n) throws Exception {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("apptimize.db").getPath();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<String> rows = new ArrayList<>();
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT seq, body FROM events ORDER BY id", null)) {
                while (c.moveToNext()) {
                    JSONObject body = new JSONObject(c.getString(1));
                    rows.add(c.getLong(0) + " " + body.getLong("sequence") + " " + body.getString("name"));
                }
            }
            if (rows.size() >= n || System.currentTimeMillis() > end) {
                return rows;
            }
            Thread.sleep(50);
        }
    }
}
