package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    private HttpServer server;

    @After
    public void stopServer() {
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

    @Test
    public void fetchesAreSkippedOfflineAndFailOnTheHiddenMethodOnline() throws Exception {
        final List<String> paths = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("com.apptimize.api.url", base);
        Apptimize.context = null;
        Apptimize.initialize();
        ApiClient api = Apptimize.apiClient;
        final List<String> outcomes = new ArrayList<>();
        ResponseListener rec = new ResponseListener() {
            public void onSkipped() { outcomes.add("skipped"); }
            public void onNotModified() { outcomes.add("304"); }
            public void onSuccess(Object result, HttpURLConnection c) { outcomes.add("ok"); }
            public void onFailure() { outcomes.add("failure"); }
        };

        Apptimize.runtime.setOffline(true);
        api.fetchConfig("k", "etag", rec);
        api.fetchKeys(null, rec);
        api.fetchUserConfig(null, "u", rec);
        assertNull(api.requestConnection(base + "/config/c", "GET"));
        assertEquals(Arrays.asList("skipped", "skipped", "skipped"), outcomes);
        assertTrue(logs("ApiClient", android.util.Log.VERBOSE).isEmpty());

        outcomes.clear();
        Apptimize.runtime.setOffline(false);
        api.fetchConfig("k", "etag", rec);
        api.fetchKeys(null, rec);
        api.fetchUserConfig(null, "u", rec);
        assertNull(api.requestConnection(base + "/config/c", "GET"));
        assertEquals(Arrays.asList("failure", "failure", "failure"), outcomes);
        // each request is logged with its name and address, then the failure of setRequestMethod("")
        assertEquals(Arrays.asList("ConfigRequest" + base + "/config/" + api.appKey + "/k",
                "KeysRequest" + base + "/keys/" + api.appKey, "UserConfigRequest" + base + "/users/" + api.appKey + "/u",
                "GET" + base + "/config/c"), logs("ApiClient", android.util.Log.VERBOSE).subList(0, 4));
        List<String> errors = logs("ApiClient", android.util.Log.ERROR);
        assertEquals(4, errors.size());
        for (String e : errors) assertTrue(e, e.contains("java.net.ProtocolException"));

        // no request reached the server; a plain one does
        assertTrue(paths.toString(), paths.stream().noneMatch(p -> p.matches("/(config|keys|users)/.*")));
        new URL(base + "/config/probe").openStream().close();
        assertTrue(paths.contains("/config/probe"));
    }

    @Test
    public void configCacheAsTheStartBuildsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeContext ctx = new ApptimizeContext(new ApptimizeOptions(), new ApptimizeConfig(), null, new ConnectivityMonitor(app));
        ConfigCache cache = new ConfigCache(app, ctx, true, false);
        assertFalse(cache.getEnabled());
        assertTrue(cache.isActive());
        assertFalse(cache.log(ApptimizeOptions.LogLevel.Info, "T", "m"));
        cache.flush(ctx);
        assertFalse(logs("ApptimizeErrors", android.util.Log.ERROR).contains("DISABLED_STATE"));

        // ids of other devices are stored but enable nothing; this device's id is the hidden default string ""
        cache.applyResponse(new JSONObject().put("", new JSONArray().put("other")));
        assertFalse(cache.getEnabled());
        cache.applyResponse(new JSONObject().put("", new JSONArray().put("")));
        assertTrue(cache.getEnabled());
        assertFalse(cache.isActive());
        assertTrue(cache.log(ApptimizeOptions.LogLevel.Info, "T", "m"));
        assertTrue(cache.log(ApptimizeOptions.LogLevel.VERBOSE, "T", "v"));
        assertEquals(Arrays.asList("m"), logs("T", android.util.Log.INFO));
        assertEquals(1, ShadowLog.getLogsForTag("T").size());

        // stored under the one key "", which the next start reads as both the opt-out and the force-enable list
        assertEquals("[\"\"]", PreferenceStore.getInstance().getString(app, "", null));
        ConfigCache next = new ConfigCache(app, ctx, true, false);
        assertTrue(next.getEnabled());
        assertFalse(next.isActive());
        next.flush(ctx);
        assertTrue(logs("ApptimizeErrors", android.util.Log.ERROR).contains("DISABLED_STATE"));
    }

    @Test
    public void cacheFileWithEmptyNameAndThePlainBranch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApptimizeContext ctx = new ApptimizeContext(new ApptimizeOptions(), new ApptimizeConfig(), null, new ConnectivityMonitor(app));
        File dir = app.getCacheDir();
        ConfigCache cache = new ConfigCache(app, ctx, true, false);
        // the cache file's name is hidden: the file is the cache folder itself
        assertFalse(cache.writeCache("data"));
        assertNull(cache.readCache());
        assertTrue(dir.isDirectory());
        cache.clearCache();
        assertFalse(dir.exists());
        assertNull(cache.readCache());
        assertFalse(cache.writeCache("data"));

        ConfigCache plain = new ConfigCache(app, ctx, false, false);
        assertTrue(plain.getEnabled());
        assertFalse(plain.isActive());
        assertTrue(plain.log(ApptimizeOptions.LogLevel.Warn, "P", "w"));
        assertEquals(Arrays.asList("w"), logs("P", android.util.Log.WARN));
        plain.flush(ctx);
        assertFalse(logs("ApptimizeErrors", android.util.Log.ERROR).contains("DISABLED_STATE"));
    }
}
