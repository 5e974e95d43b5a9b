/*
 * Tests EventSender over a LocalDatabase opened under a per-test file name. Events written
 * straight into the database set the sequence and time that new events continue from. drain, run
 * on the context's dispatcher through onSdk, returns everything stored, and Flags.readSequence and
 * readTimestamp read the numbers back. The single-thread timer drives the PendingEventBuffer and
 * is shut down after each test.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The rules that tracking, storing and uploading events rest on: the sender's numbers and times, a full store, uploads. */
@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    /**
     * Built with a null ConnectivityMonitor, since these tests make no connections; its dispatcher
     * is the sender's thread.
     */
    private final ApptimizeContext ctx = new ApptimizeContext(new ApptimizeOptions(), new ApptimizeConfig(),
            new ApptimizeCore(new ApptimizeConfig()), null);
    /**
     * A fresh scheduler per test; stopTimer shuts it down so its thread doesn't outlive the test.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    @After
    public void stopTimer() {
        timer.shutdownNow();
    }

    @Test
    public void senderNumbersAfterTheStoreWithRisingTimes() throws Exception {
        // an empty store: the event's time is the clock's; an attribute is kept as its text
        EventSender fresh = sender(db("a.db"));
        Map<String, Object> attrs = new HashMap<>();
        // An attribute that is neither a string nor a number, to show that its toString() text is
        // what gets stored.
        attrs.put("o", new Object() {
            public String toString() {
                return "text";
            }
        });
        fresh.trackEvent("a", EventType.CUSTOM, attrs);
        JSONObject first = onSdk(fresh::drain).get(0);
        // With nothing stored, the event's timestamp is exactly its requested time.
        assertEquals(first.getLong("requested_timestamp"), Flags.readTimestamp(first));
        assertEquals("text", first.getJSONObject("attributes").get("o"));

        // the stored event's time is ahead of the clock (by less than a minute): each new one is a millisecond later
        LocalDatabase db = db("b.db");
        // 30 s ahead, inside the one-minute limit the next test goes past.
        long ahead = System.currentTimeMillis() + 30000;
        write(db, event(41, ahead));
        EventSender sender = sender(db);
        sender.trackEvent("a", EventType.CUSTOM, new HashMap<String, Object>());
        sender.trackEvent("b", EventType.CUSTOM, new HashMap<String, Object>());
        List<JSONObject> stored = onSdk(sender::drain);
        // Sequences continue from the stored 41, so the two new events take 42 and 43.
        assertEquals(Arrays.asList(41L, 42L, 43L), seqs(stored));
        // Timestamps never go back: they become ahead+1 and ahead+2 although each event was
        // requested earlier, as the next assertion shows.
        assertEquals(ahead + 1, Flags.readTimestamp(stored.get(1)));
        assertEquals(ahead + 2, Flags.readTimestamp(stored.get(2)));
        assertTrue(stored.get(1).getLong("requested_timestamp") < ahead);
    }

    @Test
    public void senderRecordsAClockGoneBackAMinute() throws Exception {
        LocalDatabase db = db("t.db");
        // 120 s ahead is more than a minute, so a clock-change record is stored before the event.
        long ahead = System.currentTimeMillis() + 120000;
        write(db, event(41, ahead));
        EventSender sender = sender(db);
        sender.trackEvent("a", EventType.CUSTOM, new HashMap<String, Object>());
        List<JSONObject> stored = onSdk(sender::drain);

        assertEquals(Arrays.asList(41L, 42L, 43L), seqs(stored));
        JSONObject change = stored.get(1), a = stored.get(2);
        // The event's requested time is the clock reading both records use.
        long now = a.getLong("requested_timestamp");
        assertEquals(7, change.getInt("type"));
        // The change record holds the time the sequence expected (ahead+1) and the clock's actual
        // time, and takes that actual time as its own timestamp; the event then gets now+1.
        assertEquals(ahead + 1, change.getLong("expected_timestamp"));
        assertEquals(now, change.getLong("actual_timestamp"));
        assertEquals(now, Flags.readTimestamp(change));
        assertEquals("a", a.getString("name"));
        assertEquals(now + 1, Flags.readTimestamp(a));
    }

    @Test
    public void senderMarksAFullStoreAndDropsBeyondIt() throws Exception {
        LocalDatabase full = db("a.db");
        // 1000 stored events, with sequences 1 to 1000 and timestamp 10.
        write(full, events(1000));
        EventSender sender = sender(full);
        sender.trackEvent("a", EventType.CUSTOM, new HashMap<String, Object>());
        List<JSONObject> stored = onSdk(sender::drain);
        // 1000 plus one overflow record: the tracked event itself is not among the 1001 stored.
        assertEquals(1001, stored.size());
        JSONObject overflow = stored.get(1000);
        assertEquals(8, overflow.getInt("type"));
        // The overflow record has type 8 and sequence 1002, and pending_count holds the 1000
        // events already stored.
        assertEquals(1002, Flags.readSequence(overflow));
        assertEquals(1000, overflow.getInt("pending_count"));

        LocalDatabase over = db("b.db");
        // With 1001 already stored the store is past full: nothing is added, and an error is
        // logged under EventSender.
        write(over, events(1001));
        sender = sender(over);
        sender.trackEvent("a", EventType.CUSTOM, new HashMap<String, Object>());
        assertEquals(1001, onSdk(sender::drain).size());
        assertTrue(ShadowLog.getLogsForTag("EventSender").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.isEmpty()));
    }

    @Test
    public void senderSkipsABatchOfExperimentsRightAfterAnother() throws Exception {
        EventSender sender = sender(db("t.db"));
        // Type 14 is a batch of experiments and 1 a custom event: the second batch straight after
        // the first is skipped, while the one after the custom event is kept.
        sender.track(Collections.<Experiment>emptyList());
        sender.track(Collections.<Experiment>emptyList());
        sender.trackEvent("a", EventType.CUSTOM, new HashMap<String, Object>());
        sender.track(Collections.<Experiment>emptyList());
        List<Integer> types = new ArrayList<>();
        for (JSONObject e : onSdk(sender::drain)) {
            types.add(e.getInt("type"));
        }
        assertEquals(Arrays.asList(14, 1, 14), types);
    }

    @Test
    public void uploadReplacesSentEventsWithTheirRange() throws Exception {
        LocalDatabase db = db("t.db");
        final EventSender sender = sender(db);
        sender.trackEvent("a", EventType.CUSTOM, new HashMap<String, Object>());
        sender.trackEvent("b", EventType.CUSTOM, new HashMap<String, Object>());
        final List<JSONObject> sent = onSdk(sender::drain);
        // openConnection() does not connect, so this unconnected connection only gives onUploaded
        // its headers to read.
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:0/").openConnection();
        onSdk(() -> {
            sender.onUploaded(sent, connection);
            return null;
        });

        List<JSONObject> stored = read(db);
        // The two uploaded events (sequences 1 and 2) are replaced by a single type-9 record with
        // sequence 3 that names their range.
        assertEquals(1, stored.size());
        JSONObject result = stored.get(0);
        assertEquals(9, result.getInt("type"));
        assertEquals(3, Flags.readSequence(result));
        assertEquals(1, result.getLong("first_sequence"));
        assertEquals(2, result.getLong("last_sequence"));
        // the date header's name is a hidden string: the server's time is not read
        assertEquals(-1, result.getLong("server_time"));
    }

    /**
     * Tests use distinct names so each database starts empty.
     */
    private static LocalDatabase db(String name) {
        return new LocalDatabase(RuntimeEnvironment.getApplication(), name);
    }

    private static Flags event(long seq, long timestamp) {
        TrackedEvent e = TrackedEvent.create().name("e" + seq);
        e.setSequence(seq);
        e.setTimestamp(timestamp);
        return e.build();
    }

    /**
     * n events with sequences 1 to n, all at timestamp 10.
     */
    private static Flags[] events(int n) {
        Flags[] events = new Flags[n];
        for (int i = 0; i < n; i++) {
            events[i] = event(i + 1, 10);
        }
        return events;
    }

    private static void write(LocalDatabase db, Flags... events) {
        SyncListener w = db.beginWrite();
        w.writeEvents(Arrays.asList(events));
        // markSuccessful before end() commits the write.
        w.markSuccessful();
        w.end();
    }

    private static List<JSONObject> read(LocalDatabase db) {
        SyncListener r = db.beginRead();
        try {
            return r.readAll();
        } finally {
            // end() runs in finally so the read is closed even when readAll throws.
            r.end();
        }
    }

    private static List<Long> seqs(List<JSONObject> events) throws JSONException {
        List<Long> seqs = new ArrayList<>();
        for (JSONObject e : events) {
            seqs.add(Flags.readSequence(e));
        }
        return seqs;
    }

    private EventSender sender(LocalDatabase db) {
        StorageProvider storage = new StorageProvider(db);
        return new EventSender(storage, new IdentityProvider("d", new FilterSet()),
                new SnapshotStore(new NetworkFactory("http://localhost:0/"), ctx), new SenderRegistry(), ctx,
                PendingEventBuffer.start(storage, ctx, timer), ctx.getDispatcher());
    }

    // runs on the sender's thread, after the events handed to it
    private <T> T onSdk(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        ctx.getDispatcher().execute(future);
        // The dispatcher runs tasks in order, so this one runs after the tracking already queued;
        // a wait of over 10 s throws TimeoutException.
        return future.get(10, TimeUnit.SECONDS);
    }
}
