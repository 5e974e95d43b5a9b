/*
 * Robolectric tests of the SDK's start and of what the app's calls do through it. They check that
 * initialize builds its components once and that a refused app key turns the public calls into
 * no-ops, while calls made straight on the experiment manager still store events. They also check
 * that a device listed by the server stops the work, and how user ids, attributes, device ids and
 * offline mode reach the stored events and the network. Every test begins from the @Before reset
 * of Apptimize's statics and then calls initialize itself. The SDK's tasks and its event buffer
 * run off the test thread, so the helpers either wait for an empty task on ThreadPool.taskExecutor
 * or poll the events table of the app's SQLite database for up to 10 s.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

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
        // The old store is shut down before its reference is dropped; once the field is nulled
        // nothing here could reach it to stop it.
        if (Apptimize.dataStore != null) {
            Apptimize.dataStore.shutdown();
        }
        // initialize keeps parts it already holds, as startCreatesThePartsOnce shows, so each is
        // cleared for the next start to build new ones for this test's Application.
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
        // The offline flag and pendingValues are cleared too, since setOffline and
        // setCustomerUserId can be called before initialize and would otherwise carry into the
        // next test.
        Apptimize.offlineMode = false;
        Apptimize.pendingValues.clear();
    }

    @Test
    public void startCreatesThePartsOnce() {
        Apptimize.initialize();
        ExperimentManager dataStore = Apptimize.dataStore;
        ExperimentController manager = Apptimize.manager;
        EventSender sender = Apptimize.eventSender;
        ActivityTracker tracker = Apptimize.activityTracker;
        assertNotNull(dataStore);
        assertNotNull(manager);
        assertNotNull(sender);
        assertNotNull(tracker);

        // A second initialize must leave every part in place: assertSame checks identity, so a
        // rebuilt but equal part would fail.
        Apptimize.initialize();
        assertSame(dataStore, Apptimize.dataStore);
        assertSame(manager, Apptimize.manager);
        assertSame(sender, Apptimize.eventSender);
        assertSame(tracker, Apptimize.activityTracker);
    }

    @Test
    public void aRefusedKeyLeavesTheAppsCallsWithoutEffectAndTheJobsBehindTheCheckWork() throws Exception {
        Apptimize.initialize();
        // SynchronousHttpsClient.verifyAppKey returns false here, so the key is refused and none
        // of the public calls below has a lasting effect; only the log line checked further down
        // shows that track was reached.
        Apptimize.track("refused");
        Apptimize.track("refused", 2.0);
        Apptimize.setUserAttribute("a", "b");
        Apptimize.setCustomerUserId("u");
        // The attribute and user id calls may be queued on the task executor; waiting for it makes
        // the emptiness checks below see their outcome rather than race it.
        sdkTasksDone();
        assertEquals("d", Apptimize.getValue(new ApptimizeVar<>("v", String.class, null, "d")));
        final List<String> ran = new ArrayList<>();
        // Only baseline is defined and only baseline may run; a refused key leaves no test info
        // either.
        Apptimize.runTest("t", new ApptimizeTest() {
            public void baseline() {
                ran.add("baseline");
            }
        });
        assertEquals(Collections.singletonList("baseline"), ran);
        assertTrue(Apptimize.getTestInfo().isEmpty());
        assertTrue(Apptimize.dataStore.getUserAttributes().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Apptimize").stream().anyMatch(l -> l.msg.equals("track has no effect: the app key was refused")));

        // Calls on dataStore itself skip the key check. Rows come back as "seq sequence name", so
        // "1 1 x" and "2 2 y" show that both counters start at 1 and step by one per event.
        Apptimize.dataStore.trackEvent("x");
        Apptimize.dataStore.trackEvent("y");
        assertEquals(Arrays.asList("1 1 x", "2 2 y"), stored(2));
    }

    @Test
    public void aDeviceListedByTheServerStopsTheSdk() throws Exception {
        Apptimize.initialize();
        // the ids are read under ConfigCache's hidden key and compared with the hidden device string: both are ""
        Apptimize.stateChecker.applyResponse(new JSONObject().put("", new JSONArray().put("")));

        // The task runs on the test thread, not through the executor, so whatever it does is done
        // before the asserts.
        new UserIdUpdateTask("u").run();
        Apptimize.dataStore.trackEvent("x");
        assertTrue(Apptimize.dataStore.getUserAttributes().isEmpty());
        // No row may appear, so stored(1) polls its full 10 s and then returns the empty list;
        // this test takes that long.
        assertTrue(stored(1).isEmpty());
    }

    @Test
    public void uploadWithoutConfigurationLogsAndKeepsEvents() throws Exception {
        Apptimize.initialize();
        Apptimize.dataStore.trackEvent("x");
        assertEquals(1, stored(1).size());
        // Errors are counted before and after, since ShadowLog also holds the logs written by
        // initialize and trackEvent.
        long before = emptyErrors();

        // With no configuration loaded, the upload logs one empty ERROR and leaves the event in
        // the table.
        Apptimize.dataStore.uploadEvents();

        assertEquals(before + 1, emptyErrors());
        assertEquals(Collections.singletonList("1 1 x"), stored(1));
    }

    @Test
    public void valuesAndTestsGiveDefaultsAndBaselines() {
        Apptimize.initialize();
        // No experiment is configured, so the variable gives its default "d".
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
        // variation1 is defined, yet only baseline ran.
        assertEquals(Collections.singletonList("baseline"), ran);
        // the variant's method name is a hidden string: the method is not found, a warning names the test
        assertTrue(ShadowLog.getLogsForTag("ExperimentController").stream().anyMatch(l -> l.type == Log.WARN && l.msg.equals("t")));
    }

    @Test
    public void theUserIdReachesTheEventsTrackedAfterIt() throws Exception {
        // The id is set before initialize, and sdkTasksDone waits for the queued call so the id is
        // held when the start happens; event x then carries "u".
        Apptimize.setCustomerUserId("u");
        sdkTasksDone();
        Apptimize.initialize();
        Apptimize.dataStore.trackEvent("x");
        // Run directly, the task switches the id to "v" before y is tracked. Rows come in id
        // order, so index 0 is x and index 1 is y.
        new UserIdUpdateTask("v").run();
        Apptimize.dataStore.trackEvent("y");
        List<JSONObject> events = bodies(2);
        assertEquals("u", events.get(0).getJSONObject("identity").get("user_id"));
        assertEquals("v", events.get(1).getJSONObject("identity").get("user_id"));
    }

    @Test
    public void userAttributesKeepTheUserId() {
        Apptimize.initialize();
        // The user id is kept among the user attributes under SettingKeys.defaultSetting, beside
        // the value put through the manager.
        new UserIdUpdateTask("u").run();
        Apptimize.manager.putValue("a", "b");
        Map<String, Object> expected = new HashMap<>();
        expected.put(SettingKeys.defaultSetting, "u");
        expected.put("a", "b");
        assertEquals(expected, Apptimize.dataStore.getUserAttributes());
        // a refresh that changes the user's attributes takes the device's too
        Apptimize.dataStore.refresh(Collections.<String, Object>singletonMap("c", "d"), Collections.<String, Object>singletonMap("e", "f"));
        assertEquals("d", Apptimize.dataStore.getUserAttributes().get("c"));
        assertEquals(Collections.singletonMap("e", "f"), Apptimize.dataStore.getAttributesFor(RefreshTrigger.DEVICE));
    }

    @Test
    public void twoStartsOfOneAppGiveOneDeviceId() throws Exception {
        Apptimize.initialize();
        Apptimize.dataStore.trackEvent("x");
        // bodies(1) waits until x is in the table, so the first start has written its row before
        // the reset drops it.
        bodies(1);
        // The reset clears the statics but not the app's files, and the second start must come
        // back with the same device id.
        forgetLastStart();
        Apptimize.initialize();
        Apptimize.dataStore.trackEvent("y");
        List<JSONObject> events = bodies(2);
        assertEquals(events.get(0).getJSONObject("identity").get("device_id"), events.get(1).getJSONObject("identity").get("device_id"));
    }

    @Test
    public void offlineNoRequestReachesTheServer() throws Exception {
        final List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port; the handler records each path and
        // answers 404 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        // The old property value is kept so the finally block can restore it for later tests.
        String api = System.getProperty("com.apptimize.api.url");
        System.setProperty("com.apptimize.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // Offline is set before the start; sdkTasksDone waits for any task the call queued.
            Apptimize.setOffline(true);
            sdkTasksDone();
            Apptimize.initialize();
            CountDownLatch done = new CountDownLatch(1);
            // A no-op is queued on the context's dispatcher and awaited, giving the start's queued
            // work time to run before the request list is checked.
            Apptimize.context.getDispatcher().execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(Collections.emptyList(), requests);

            // The reset sets offlineMode back to false, so this second start is online. The loop
            // polls every 50 ms for up to 10 s for its first request, which must be exactly one,
            // to /entries.
            forgetLastStart();
            Apptimize.initialize();
            for (long end = System.currentTimeMillis() + 10000; requests.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            assertEquals(Collections.singletonList("/entries"), requests);
        } finally {
            server.stop(0);
            if (api == null) System.clearProperty("com.apptimize.api.url"); else System.setProperty("com.apptimize.api.url", api);
        }
    }

    /**
     * Returns once an empty task has run on the task executor; after 10 s get throws
     * TimeoutException and the test fails.
     */
    private static void sdkTasksDone() throws Exception {
        ThreadPool.taskExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Counts the ERROR logs with an empty message under the ExperimentManager tag; callers compare
     * counts taken before and after a call.
     */
    private static long emptyErrors() {
        return ShadowLog.getLogsForTag("ExperimentManager").stream().filter(l -> l.type == Log.ERROR && l.msg.isEmpty()).count();
    }

    // "seq sequence name" of each stored event, once at least n are stored (the buffer is flushed every 2 s)
    private static List<String> stored(int n) throws Exception {
        List<String> rows = new ArrayList<>();
        for (JSONObject body : bodies(n)) {
            // For example, a row with seq 1 whose body has sequence 1 and name "x" gives "1 1 x".
            rows.add(body.getLong("seq") + " " + body.getLong("sequence") + " " + body.getString("name"));
        }
        return rows;
    }

    // each stored event with its row's seq, once at least n are stored
    private static List<JSONObject> bodies(int n) throws Exception {
        // The path comes from this test's Application, so each test reads its own app's database.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("apptimize.db").getPath();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<JSONObject> rows = new ArrayList<>();
            // The database is reopened read-only on every poll, so each pass sees the rows
            // committed since the last one.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT seq, body FROM events ORDER BY id", null)) {
                while (c.moveToNext()) {
                    // The row's seq column is put into the parsed body and replaces any "seq" the
                    // body held.
                    rows.add(new JSONObject(c.getString(1)).put("seq", c.getLong(0)));
                }
            }
            // After 10 s the rows found so far are returned instead of failing; the callers'
            // asserts decide, and aDeviceListedByTheServerStopsTheSdk relies on an empty result.
            if (rows.size() >= n || System.currentTimeMillis() > end) {
                return rows;
            }
            Thread.sleep(50);
        }
    }
}
