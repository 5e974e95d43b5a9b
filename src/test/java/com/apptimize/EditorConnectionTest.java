/*
 * Tests ServerConnection against an Editor WebSocket server that is started on a free loopback
 * port before each test and stopped after it. Each test builds a ServerConnection to that port,
 * with a ConnectivityMonitor it can switch offline. The ConnectionListener puts "connected",
 * "disconnected" and every received JSONObject on one events queue, while the Editor queues its
 * opened sockets and the frames it receives, so assertions poll both queues with timeouts. Log
 * checks read ShadowLog entries under ServerConnection.logTag. The last test goes through
 * Apptimize.initialize() with the editor URL system property pointed at the server, and restores
 * that property afterwards.
 */
package com.apptimize;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EditorConnectionTest {
    /** The editor's side: a WebSocket server on loopback that gunzips what it receives. */
    static class Editor extends WebSocketServer {
        /**
         * Every socket the server accepts, in order; a test takes one to send to the client or to
         * close it from the editor's side.
         */
        final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<WebSocket>();
        /**
         * Binary frames arrive here gunzipped and text frames with a "text " prefix, so a test can
         * tell how a message was sent; a frame that fails to decompress leaves the exception's
         * text instead, keeping the queue in arrival order.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        /**
         * Counted down by onStart; setup waits on it so getPort() is read only once the server is
         * bound.
         */
        final CountDownLatch started = new CountDownLatch(1);

        /**
         * Port 0 lets the system pick a free port; getPort() later gives the one actually bound.
         */
        Editor() { super(new InetSocketAddress("127.0.0.1", 0)); }
        public void onOpen(WebSocket socket, ClientHandshake handshake) { opened.add(socket); }
        public void onClose(WebSocket socket, int code, String reason, boolean remote) { }
        public void onMessage(WebSocket socket, String message) { received.add("text " + message); }
        public void onError(WebSocket socket, Exception ex) { }
        public void onStart() { started.countDown(); }

        public void onMessage(WebSocket socket, ByteBuffer bytes) {
            // Copies only the bytes between the buffer's position and limit before they are
            // decompressed.
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            try {
                received.add(CompressionUtil.decompress(data));
            } catch (IOException e) {
                received.add(e.toString());
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the listener and the tests: it holds Strings for state changes and JSONObjects for
     * messages, in the order the connection reported them.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private final ConnectionListener listener = new ConnectionListener() {
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onMessage(JSONObject message) { events.add(message); }
    };
    private Editor editor;
    private ConnectivityMonitor monitor;
    private ServerConnection connection;

    @Before
    public void open() throws Exception {
        editor = new Editor();
        editor.start();
        // The URL on the next lines uses getPort(), so the server must be listening before the
        // connection is built.
        assertTrue(editor.started.await(10, SECONDS));
        monitor = new ConnectivityMonitor(app);
        ApptimizeContext context = new ApptimizeContext(new ApptimizeOptions(), new ApptimizeConfig(),
                new ApptimizeCore(new ApptimizeConfig()), monitor);
        // The connection gets the same monitor the tests switch offline and online, so the
        // monitor's notifications reach it.
        connection = new ServerConnection("ws://127.0.0.1:" + editor.getPort(), new WebSocketFactory(), context);
    }

    @After
    public void close() throws Exception {
        // The connection is shut down before the server stops, so a pending reconnect finds it
        // ended and opens nothing.
        connection.shutdown();
        editor.stop(1000);
    }

    /**
     * Collects ServerConnection's log messages at one level that contain part; String.contains("")
     * is always true, so an empty part matches every message at that level.
     */
    private static List<String> logs(int type, String part) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ServerConnection.logTag)) {
            if (item.type == type && item.msg.contains(part)) out.add(item.msg);
        }
        return out;
    }

    /**
     * Waits for both sides, the listener's "connected" and the server's opened socket, so a test
     * can send either way right after.
     */
    private void connect() throws Exception {
        connection.setListener(listener, true);
        assertEquals("connected", events.poll(10, SECONDS));
        assertNotNull(editor.opened.poll(10, SECONDS));
    }

    @Test
    public void connectsOnceTheNetworkIsThereSendsReceivesAndReconnects() throws Exception {
        // not connected: a message is dropped, and logged
        connection.send(new JSONObject().put("early", 1));
        // The dropped message's JSON text shows up in exactly one error log.
        assertEquals(1, logs(android.util.Log.ERROR, "{\"early\":1}").size());
        // offline: the connection waits for the monitor to say the network is there
        monitor.setOffline(true);
        // While offline, setListener(listener, true) leaves the connection STARTING, and no socket
        // reaches the server within 200 ms.
        connection.setListener(listener, true);
        assertEquals(SyncState.STARTING, connection.state);
        assertNull(editor.opened.poll(200, MILLISECONDS));
        // Going back online lets the monitor notify the connection, which only then connects.
        monitor.setOffline(false);
        assertEquals("connected", events.poll(10, SECONDS));
        assertTrue(connection.isOpen());
        WebSocket editorSide = editor.opened.poll(10, SECONDS);
        try {
            // A second setListener on a started connection throws IllegalStateException.
            connection.setListener(listener, true);
            fail();
        } catch (IllegalStateException expected) {
        }
        ShadowLog.clear();
        // connect() on an open connection leaves it CONNECTED and logs exactly one error.
        connection.connect();
        assertEquals(SyncState.CONNECTED, connection.state);
        assertEquals(Collections.singletonList(""), logs(android.util.Log.ERROR, ""));

        // sent gzip-compressed
        connection.send(new JSONObject().put("hello", "editor"));
        // The Editor gunzips binary frames, and a text frame would carry the "text " prefix, so
        // this equality shows the JSON went out gzip-compressed.
        assertEquals("{\"hello\":\"editor\"}", editor.received.poll(10, SECONDS));

        // received as text or as gzip; what is not JSON, or not gzip, is logged and dropped
        ShadowLog.clear();
        // Five frames in order: JSON text, gzipped JSON, text that is not JSON, three bytes that
        // are not gzip, and JSON text again.
        editorSide.send("{\"b\":2}");
        editorSide.send(CompressionUtil.compress("{\"c\":3}"));
        editorSide.send("not json");
        editorSide.send(new byte[] {1, 2, 3});
        editorSide.send("{\"d\":4}");
        // Only the three valid frames reach the listener, still in the order they were sent.
        assertEquals(2, ((JSONObject) events.poll(10, SECONDS)).getInt("b"));
        assertEquals(3, ((JSONObject) events.poll(10, SECONDS)).getInt("c"));
        assertEquals(4, ((JSONObject) events.poll(10, SECONDS)).getInt("d"));
        List<String> errors = logs(android.util.Log.ERROR, "");
        // One error for each dropped frame: first the JSONException for "not json", then the one
        // for the bytes.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).contains("JSONException"));
        assertEquals("", errors.get(1));

        // the editor closes: disconnected, and connected again after 3 s
        editorSide.close();
        assertEquals("disconnected", events.poll(10, SECONDS));
        // Taken after "disconnected" has been polled, later than the actual close, so the elapsed
        // time measured from it can only be shorter than the real one.
        long closed = System.nanoTime();
        assertEquals(SyncState.RECONNECT_PENDING, connection.state);
        assertEquals("connected", events.poll(10, SECONDS));
        // The 3 s reconnect delay is checked against 2900 ms, a 100 ms margin for timing.
        assertTrue((System.nanoTime() - closed) / 1000000 >= 2900);
        assertNotNull(editor.opened.poll(10, SECONDS));
    }

    @Test
    public void stopConnectingDropsTheConnectionAndShutdownEndsIt() throws Exception {
        // Before any connection, stopConnecting settles on DISCONNECTED and logs no warning.
        connection.stopConnecting();
        assertEquals(SyncState.DISCONNECTED, connection.state);
        assertTrue(logs(android.util.Log.WARN, "").isEmpty());
        connect();
        // stopConnecting drops this connection; it is tried again later
        connection.stopConnecting();
        assertEquals("disconnected", events.poll(10, SECONDS));
        assertEquals(SyncState.RECONNECT_PENDING, connection.state);
        // shutdown: the pending reconnect finds the connection ended, logs it, and opens nothing
        connection.shutdown();
        assertEquals(SyncState.DISCONNECTED, connection.state);
        long deadline = System.nanoTime() + SECONDS.toNanos(10);
        while (logs(android.util.Log.WARN, "").isEmpty() && System.nanoTime() < deadline) Thread.sleep(50);
        assertEquals(1, logs(android.util.Log.WARN, "").size());
        // Besides the one warning, one error names the DISCONNECTED state the reconnect found.
        assertEquals(1, logs(android.util.Log.ERROR, "DISCONNECTED").size());
        assertEquals(SyncState.DISCONNECTED, connection.state);
        assertNull(editor.opened.poll(200, MILLISECONDS));
    }

    @Test
    public void shutdownOfAnOpenConnectionDisconnectsForGood() throws Exception {
        connect();
        connection.shutdown();
        assertEquals("disconnected", events.poll(10, SECONDS));
        assertEquals(SyncState.DISCONNECTED, connection.state);
        // the network monitor's listeners are released: its news opens nothing
        monitor.notifyListeners();
        assertEquals(SyncState.DISCONNECTED, connection.state);
        // what still arrives is dropped, and logged
        SocketEventListener socket = new SocketEventListener(connection);
        socket.onMessage("{\"x\":1}");
        socket.onMessage(CompressionUtil.compress("{}"));
        // Both frames are logged as warnings, the text one with its JSON, and neither reaches the
        // listener.
        assertEquals(2, logs(android.util.Log.WARN, "").size());
        assertEquals(1, logs(android.util.Log.WARN, "{\"x\":1}").size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void theStartConnectsToTheEditorAndSendsTheResumedScreen() throws Exception {
        // Saved so the finally block can restore the property exactly as it was.
        String editorUrl = System.getProperty("com.apptimize.editor.url");
        System.setProperty("com.apptimize.editor.url", "ws://127.0.0.1:" + editor.getPort());
        try {
            // Clearing the context makes initialize() start anew and read the editor URL set just
            // above.
            Apptimize.context = null;
            Apptimize.initialize();
            // setup() creates, starts and resumes the Activity, and that resumed screen is what
            // gets sent.
            View root = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
            assertNotNull(editor.opened.poll(10, SECONDS));
            String sent = null;
            // Idles the main looper between 50 ms polls, for up to 10 s, so work posted to the
            // main thread can run and produce the screen message.
            for (long end = System.nanoTime() + SECONDS.toNanos(10); sent == null && System.nanoTime() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                sent = editor.received.poll(50, MILLISECONDS);
            }
            JSONObject shot = new JSONObject(sent);
            // The message has exactly seven keys; the assertions below check six of them.
            assertEquals(7, shot.length());
            assertEquals("android.app.Activity", shot.getString("screen"));
            assertEquals(1, shot.getInt("updateId"));
            assertNotNull(shot.getJSONArray("hierarchy"));
            byte[] jpeg = Base64.decode(shot.getString("jpeg"), Base64.DEFAULT);
            // The first two bytes must be 0xFF 0xD8; masking with 0xFF undoes sign extension (byte
            // 0xFF is -1), so (0xFF << 8) | 0xD8 gives 0xFFD8.
            assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
            // The scale is 700 over the root view's longer side; for a 1400 px tall view that is
            // 0.5.
            assertEquals(700.0 / Math.max(root.getWidth(), root.getHeight()), shot.getDouble("scale"), 1e-9);
            assertTrue(shot.getBoolean("fullFrame"));
            // the heartbeat runs every period while the connection is open
            shadowOf(Looper.getMainLooper()).idleFor(TimerFactory.PERIOD_MS, MILLISECONDS);
            assertEquals("{}", editor.received.poll(10, SECONDS));
        } finally {
            // Shut down in finally so the statics' connection doesn't outlive the test.
            Apptimize.editorConnection.shutdown();
            // System.setProperty throws on a null value, so a property that was unset before is
            // cleared instead.
            if (editorUrl == null) System.clearProperty("com.apptimize.editor.url"); else System.setProperty("com.apptimize.editor.url", editorUrl);
        }
    }
}
