/*
 * Checks when the SDK fetches its configuration and where an answer goes, with a local HttpServer
 * whose address reaches the SDK through a system property. The static context is rebuilt in each
 * test and cleared by the @After method, which also stops the server. A latch on the dispatcher
 * lets a test wait for the SDK thread before it reads Robolectric's log.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    private HttpServer server;

    @After
    public void stopServer() {
        // Clears what the tests set globally, so the next test starts with no server URL and no
        // SDK context.
        System.clearProperty("com.apptimize.api.url");
        Apptimize.context = null;
        if (server != null) server.stop(0);
    }

    private static List<String> logs(String tag, int type) {
        List<String> out = new ArrayList<>();
        for (LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type) out.add(item.msg);
        }
        return out;
    }

    /**
     * Queues a countdown on the SDK's dispatcher and waits up to ten seconds for it; the tests
     * rely on it running after the work queued before it.
     */
    private static void sdkThreadDone() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Apptimize.context.getDispatcher().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    // Through the start: the configuration is fetched on the SDK's thread at the start and on each return from
    // the background; online the request stops at ApiClient's hidden request method (a failure), offline it is skipped.
    @Test
    public void startFetchesTheConfigurationAndAgainOnReturn() throws Exception {
        final List<String> paths = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port, which is read back below for the base
        // URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            // Every path is recorded and answered 200 with no body (length -1).
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Points the SDK's requests at this server; it is set before initialize runs.
        System.setProperty("com.apptimize.api.url", base);
        Apptimize.context = null;
        Apptimize.initialize();
        sdkThreadDone();
        // The first error logged under ApiClient carries a ProtocolException, which is how the
        // online fetch ends.
        assertTrue(logs("ApiClient", android.util.Log.ERROR).get(0).contains("java.net.ProtocolException"));
        assertEquals(Arrays.asList("fetching the configuration"), logs("ConfigFetcher", android.util.Log.INFO));
        assertEquals(Arrays.asList("configuration fetch failed: the current one stays"), logs("ConfigFetcher", android.util.Log.WARN));

        // Going offline before the return from the background makes the next fetch be skipped.
        Apptimize.runtime.setOffline(true);
        // Takes an activity through create, start and resume, then pause and stop, then restart
        // and resume: one trip to the background and back.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().restart().resume();
        sdkThreadDone();
        // Both the start and the return log a fetch; only the second, made offline, is then
        // skipped.
        assertEquals(Arrays.asList("fetching the configuration", "fetching the configuration",
                "offline: configuration fetch skipped, the current one stays"), logs("ConfigFetcher", android.util.Log.INFO));
        // no configuration request reached the server
        assertTrue(paths.toString(), paths.stream().noneMatch(p -> p.startsWith("/config/")));
    }

    // The fetch's listener as ApiClient calls it on a 200: the cache keeps the answer's ids (read and stored under the
    // hidden key ""; another device's id enables nothing) and the start's ExperimentManager parses it: hidden keys, reported.
    @Test
    public void okAnswerGoesToTheCacheAndTheExperimentManager() throws Exception {
        Apptimize.context = null;
        Apptimize.initialize();
        // Builds a fetcher from the pieces initialize left in static fields and calls its success
        // callback directly, as a 200 would, with a null second argument.
        new ConfigFetcher(Apptimize.apiClient, Apptimize.stateChecker, Apptimize.dataStore)
                .onSuccess(new JSONObject().put("", new JSONArray().put("other")), null);
        // The id list is stored as its JSON text.
        assertEquals("[\"other\"]", PreferenceStore.getInstance().getString(RuntimeEnvironment.getApplication(), "", null));
        assertFalse(Apptimize.stateChecker.getEnabled());
        // The same answer, parsed as a configuration, fails with a JSONException reported under
        // PARSING.
        assertTrue(logs("ApptimizeErrors", android.util.Log.ERROR).stream().anyMatch(m -> m.startsWith("PARSING\norg.json.JSONException")));
    }

    @Test
    public void configCacheAsTheStartBuildsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeContext ctx = new ApptimizeContext(new ApptimizeOptions(), new ApptimizeConfig(), null, new ConnectivityMonitor(app));
        ConfigCache cache = new ConfigCache(app, ctx, true, false);
        // Before any answer the cache does not log, and log returns false.
        assertFalse(cache.log(ApptimizeOptions.LogLevel.Info, "T", "m"));
        cache.flush(ctx);
        // The first flush reports no DISABLED_STATE error.
        assertFalse(logs("ApptimizeErrors", android.util.Log.ERROR).contains("DISABLED_STATE"));

        // this device's id is the hidden default string "": listed, the cache logs (as far as its levels go)
        cache.applyResponse(new JSONObject().put("", new JSONArray().put("")));
        assertTrue(cache.log(ApptimizeOptions.LogLevel.Info, "T", "m"));
        assertTrue(cache.log(ApptimizeOptions.LogLevel.VERBOSE, "T", "v"));
        // Only the Info message reaches the log; the VERBOSE call returns true but writes nothing
        // under the tag.
        assertEquals(Arrays.asList("m"), logs("T", android.util.Log.INFO));
        assertEquals(1, ShadowLog.getLogsForTag("T").size());

        // stored under the one key "", which the next start reads as both the opt-out and the force-enable list
        assertEquals("[\"\"]", PreferenceStore.getInstance().getString(app, "", null));
        ConfigCache next = new ConfigCache(app, ctx, true, false);
        // A cache started from the stored list comes up inactive and reports DISABLED_STATE on its
        // first flush.
        assertFalse(next.isActive());
        next.flush(ctx);
        assertTrue(logs("ApptimizeErrors", android.util.Log.ERROR).contains("DISABLED_STATE"));
    }
}
