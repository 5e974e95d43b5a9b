/*
 * Runs AppEnvironment's app-key integrity check under Robolectric, with the manifest key put into
 * the app's metadata and a server client that records each verification it is asked for. It checks
 * that a mismatched key is refused without asking the server, that a matching one is sent to the
 * server, and that the manifest puts the service in the app's process.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class AppChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ApptimizeContext ctx = new ApptimizeContext(new ApptimizeOptions(), new ApptimizeConfig(), null, new ConnectivityMonitor(app));

    /** The stand-in server client, counting what it is asked. */
    static class CountingClient extends SynchronousHttpsClient {
        final List<String> asked = new ArrayList<>();

        @Override
        boolean verifyAppKey(String packageName, String appKey) throws java.io.IOException {
            // Each call is recorded as package/appKey before the real verification runs.
            asked.add(packageName + "/" + appKey);
            return super.verifyAppKey(packageName, appKey);
        }
    }

    private static List<String> logs(int type) {
        List<String> out = new ArrayList<>();
        // Keeps only entries under the AppEnvironment tag with the given priority, in logging
        // order.
        for (LogItem item : ShadowLog.getLogsForTag("AppEnvironment")) {
            if (item.type == type) out.add(item.msg);
        }
        return out;
    }

    private boolean check(String manifestKey, String appKey, CountingClient client) {
        Bundle meta = new Bundle();
        meta.putString("com.apptimize.APP_KEY", manifestKey);
        // The key goes into the package manager's own record of this app's metadata, which the
        // check then reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        // A new config from createConfig is built on every call.
        return AppEnvironment.runIntegrityCheck(app, appKey, AppEnvironment.createConfig(app), client, ctx);
    }

    @Test
    public void appKeyCheckStaysInForce() {
        CountingClient client = new CountingClient();
        // an app key that does not end with the manifest key's first 12 characters: refused, the server not asked
        assertFalse(check("abcdefghijkl-0001", "other-key-of-the-app", client));
        assertTrue(client.asked.isEmpty());

        // a well-formed one is asked of the server (the stand-in refuses): logged, not remembered as passed
        assertFalse(check("abcdefghijkl-0001", "x-abcdefghijkl", client));
        // The server was asked once, with the package name and the manifest key rather than the
        // app key passed in.
        assertEquals("[" + app.getPackageName() + "/abcdefghijkl-0001]", client.asked.toString());
        // The refusal is logged at ASSERT priority, with the manifest key as its message.
        assertEquals(Arrays.asList("abcdefghijkl-0001"), logs(android.util.Log.ASSERT));
        assertFalse(PreferenceStore.getInstance().getPreferences(app).contains(""));
    }

    @Test
    public void theManifestDeclaresTheServiceInTheAppsProcess() {
        // Compares the process name the manifest gives the service class with the app's own
        // process.
        assertEquals(app.getApplicationInfo().processName, AppEnvironment.getServiceProcessName(app, ApptimizeService.class.getName()));
    }
}
