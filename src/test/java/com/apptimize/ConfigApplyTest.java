/*
 * Drives the configuration path piece by piece under Robolectric: SyncController loading stored
 * state and telling its listeners, the data store refusing a response, conditions, bucket-based
 * variant selection with DeepEquals, and environment properties. Small helpers write JSON into
 * storage files, capture an expected throwable and search the error logs by tag and message
 * prefix.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigApplyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ApptimizeContext ctx = new ApptimizeContext(new ApptimizeOptions(), new ApptimizeConfig(), null, new ConnectivityMonitor(app));

    /**
     * Writes the JSON into the app's files directory under the given name and wraps that file in a
     * Storage.
     */
    private Storage file(String name, String json) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return new Storage(f);
    }

    /**
     * Returns whatever the runnable throws, an AssertionError from inside it included; if nothing
     * is thrown the test fails.
     */
    private static Throwable thrown(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            return t;
        }
        throw new AssertionError("nothing thrown");
    }

    private static boolean logged(String tag, String start) {
        // True when any ERROR entry under the tag starts with the prefix; other priorities are
        // ignored.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.type == android.util.Log.ERROR && l.msg.startsWith(start));
    }

    @Test
    public void syncControllerLoadsTheStoredRecordAndTellsResultsListeners() throws Exception {
        final List<String> seen = new ArrayList<>();
        List<UpdateListener> sources = new ArrayList<>();
        // Records each update as "update " plus the config, so a null config reads "update null".
        sources.add((config, done) -> seen.add("update " + config));
        // as ExperimentManager builds it: state, ids and requests storages
        SyncController sync = new SyncController(new StateStore(file("state.json", "{\"restored\":[5],\"time\":1}"), ctx, true),
                file("ids.json", "{\"counters\":{\"a\":1},\"experiments\":[7],\"events\":[\"e\"],\"record\":{\"restored\":[],\"time\":1},"
                        + "\"variables\":{},\"simple\":{},\"actions\":[]}"),
                new Storage(new File(app.getFilesDir(), "requests.json")), sources, null, null, null, "key", "user", ctx, null);
        // its event handler's methods are looked up by hidden names: none found, logged
        assertTrue(logged("SyncController", "\njava.lang.NoSuchMethodException"));
        sync.addObserver(new ResultsListener() {
            public void onResultsUpdated(SyncController source, ConfigSnapshot results) {
                seen.add("results");
            }

            public void onInitialized(SyncController source) {
                seen.add("initialized");
            }
        });
        sync.loadSnapshot(new ConfigSnapshot(), Collections.<Long>emptySet(), null, () -> seen.add("callback"));
        // The update source and the callback run before loadSnapshot returns; initialization is
        // not reported yet.
        assertEquals(Arrays.asList("update null", "callback"), seen);
        // Running the main looper delivers onInitialized, which loadSnapshot left queued there.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("update null", "callback", "initialized"), seen);
        // Known ids come from the experiments list in ids.json, the enrolled ids from the restored
        // list in state.json.
        assertEquals(Collections.singleton(7L), sync.getKnownIds());
        assertEquals(Collections.singleton(5L), sync.getCurrentRecord().getEnrolledIds());
    }

    // A configuration of another version than 4 (read under the hidden key "") is refused by its checks: reported
    @Test
    public void wrongVersionIsReportedAsParsingByHandleResponse() {
        // The static context field outlives a single test, so it is cleared before initialize
        // runs.
        Apptimize.context = null;
        Apptimize.initialize();
        // The response is passed as a raw map; the refusal is logged under the errors tag with
        // category PARSING and the exception class.
        Apptimize.dataStore.handleResponse(Collections.<Object, Object>singletonMap("", 5));
        assertTrue(logged("ApptimizeErrors", "PARSING\ncom.apptimize.ConditionException"));
    }

    private static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void conditionsAsFarAsReachable() throws Exception {
        // no operator under "": an invalid condition, neither met nor unmet
        Condition invalid = Condition.fromJson(json("{}"), ctx);
        // evaluate gives null, not false, for an invalid condition.
        assertNull(invalid.evaluate(null));
        assertTrue(Condition.getMatching(Collections.singletonList(invalid), null).isEmpty());
        // So it is left out of the matching list but listed among the non-matching.
        assertEquals(Collections.singleton(invalid), Condition.getNonMatching(Collections.singletonList(invalid), null));
        // with an operator under "", that one value is also every value source: more than one, refused
        assertEquals("", thrown(() -> {
            // The checked JSONException is rethrown unchecked so the lambda fits Runnable; only
            // its message is compared.
            try {
                Condition.fromJson(json("{\"\":\"EQUALS\"}"), ctx);
            } catch (JSONException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }).getMessage());
        // the version pattern is hidden (empty): it matches an empty number
        assertTrue(thrown(() -> Condition.compareVersions("1.2", "1.10")) instanceof NumberFormatException);
    }

    @Test
    public void bucketSelectionAndDeepEquals() throws Exception {
        // Variant 91 has range [0,500], 92 has [500,1000] and 93 has none, so 93 can never be
        // picked.
        ComponentConfig test = ComponentConfig.fromJson(json("{\"id\":9,\"variants\":[{\"id\":91,\"ranges\":[[0,500]]},"
                + "{\"id\":92,\"ranges\":[[500,1000]]},{\"id\":93,\"ranges\":[]}]}"), ctx);
        // The bucket the seed string falls into; the expected variant below is derived from it
        // rather than fixed.
        int bucket = test.findMatch("key{user=1}");
        final InRangeCheck inRange = new InRangeCheck();
        final List<Long> chosen = new ArrayList<>();
        // Collects, in visit order, the ids of the visited nodes that InRangeCheck accepts.
        BaseVisitor variants = new BaseVisitor() {
            public void visitNode(Visitable n) {
                if (inRange.apply(n)) chosen.add(((ConfigItem) n).id);
            }
        };
        // as SelectionProcessor joins them: the match filter holds the user's bucket while the variants are walked
        StringMatchFilter match = new StringMatchFilter("key{user=1}", new ChildVisitor(variants));
        InRangeCheck.setMatchFilter(inRange, match);
        assertTrue(test.accept(match));
        // Exactly one variant is chosen: 91 for a bucket below 500, 92 otherwise, never 93.
        assertEquals(Collections.singletonList(bucket < 500 ? 91L : 92L), chosen);
        // no seed: no bucket, logged, the variants are not walked
        chosen.clear();
        assertFalse(test.accept(new StringMatchFilter(null, new ChildVisitor(variants))));
        assertTrue(chosen.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("SyncController").stream().anyMatch(l -> l.type == android.util.Log.ERROR && l.msg.isEmpty()));
        assertTrue(inRange.apply("not a variant"));

        // Numbers are compared with a tolerance: a difference of 0.00001 counts as equal, one of
        // 0.001 does not.
        assertTrue(DeepEquals.deepEquals(1, 1.00001));
        assertFalse(DeepEquals.deepEquals(1, 1.001));
        Map<String, Object> m1 = new HashMap<>(), m2 = new HashMap<>();
        m1.put("a", Arrays.asList(1, "x"));
        m2.put("a", Arrays.asList(1.0, "x"));
        m2.put("b", null);
        // deepEquals accepts 1 against 1.0 inside lists, and a key holding null against a missing
        // key.
        assertTrue(DeepEquals.deepEquals(m1, m2));
        // mapsEqual does not accept the same pair.
        assertFalse(DeepEquals.mapsEqual(m1, m2));
        // Lists of different lengths differ even when one is a prefix of the other.
        assertFalse(DeepEquals.deepEquals(Arrays.asList(1), Arrays.asList(1, 2)));
        assertFalse(DeepEquals.deepEquals("x", null));
    }

    @Test
    public void settingsUnderTheHiddenKeys() {
        Properties props = new Properties();
        props.setProperty("", "  production ");
        // The value passes validation and is read back trimmed: "  production " becomes
        // "production".
        ExperimentController.validateProperties(props);
        assertEquals("production", ExperimentController.readEnvironment(props));
        props.setProperty("environment", "x");
        // Once a property named "environment" is present, validation fails with that name as its
        // message.
        assertEquals("environment", thrown(() -> ExperimentController.validateProperties(props)).getMessage());
        // With nothing set, the environment reads as null.
        assertNull(ExperimentController.readEnvironment(new Properties()));
    }
}
