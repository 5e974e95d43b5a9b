/*
 * Builds analytics events, stamps them with time, identity and sequence numbers, and passes them
 * through a task executor into a pending buffer that is written to a database. Helpers such as
 * trackEvent or flushAll call submitNow, which stamps time and identity, then enqueue, which
 * schedules work on the executor; handleResult then assigns the sequence, applies a 1000-event cap
 * and buffers the event. drain reads stored events for upload, and onUploaded deletes the sent
 * ones, adds an upload-result event and recounts what is left. The constructor restores the last
 * sequence, timestamp and attributes from the newest stored event.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSender {

    /**
     * Text table looked up by fixed index: log messages, error-report keys, the response header
     * name and the date pattern.
     */
    private static final String[] strings;

    // Decode the XOR-encoded strings
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0, len = chars.length; i < len; i++) {
                chars[i] ^= (char) (i % 5 == 0 ? 0x27 : i % 5 == 1 ? 0x2D : i % 5 == 2 ? 0x77 : i % 5 == 3 ? 0x34 : 0x77);
            }
            strings[index] = new String(chars).intern();
        }
    }

    private static final String TAG = EventSender.class.getSimpleName();

    final ApptimizeContext context;

    // Clock offset to synthesize a wall clock time from SystemClock time
    // wallTime = SystemClock.elapsedRealtime() + clockOffset
    private static final long clockOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    private final StorageProvider storage;
    private final IdentityProvider identity;
    private final SnapshotStore eventSink;
    private final PendingEventBuffer batchStore;
    private final TaskExecutor executor;
    /**
     * Latest timestamp handed out; applyTimestamps makes each new one greater than it unless a
     * clock change moved it back.
     */
    private long lastTimestamp;
    /**
     * Last sequence number assigned; applySequence pre-increments, so with an empty store the
     * first event gets 1.
     */
    private long sequence;
    /**
     * Value of sequence right after construction, sent with sequence-mismatch reports.
     */
    private long initialSequence;
    /**
     * Attributes of the last queued event, compared with each new one in applyValidation; null
     * until an event is loaded or queued.
     */
    private Map<String, Object> attributes;
    /**
     * Events believed stored or buffered; drives the 1000-event cap and is recounted from storage
     * after each upload.
     */
    private int pendingCount;
    /**
     * Set by shutdown; once true, new events are dropped.
     */
    private volatile boolean stopped = false;
    /**
     * Set when an enqueued event has type 14; track then drops experiment events while Flags.mode
     * is 0.
     */
    private boolean throttled = false;

    /**
     * Stays null if the method lookup below fails, since the exception is only logged.
     */
    ResultHandler eventsHandler;

    /**
     * Counted down by markReady; restart replaces it, so code waiting on it must re-read the field
     * after a restart.
     */
    CountDownLatch ready = new CountDownLatch(1);

    /**
     * Restores state from the newest stored event before registering, so the registry receives a
     * fully initialised sender.
     */
    public EventSender(final StorageProvider storage, IdentityProvider identity, SnapshotStore eventSink, SenderRegistry registry, ApptimizeContext context, PendingEventBuffer pendingEventBuffer, TaskExecutor executor) {
        this.storage = storage;
        this.identity = identity;
        this.eventSink = eventSink;
        sequence = 0L;
        lastTimestamp = 0;
        pendingCount = 0;
        this.context = context;
        this.batchStore = pendingEventBuffer;
        this.executor = executor;

        // Add event handler.
        try {
            eventsHandler = new ResultHandlerBuilder(this).addMethod(strings[2],
                EventSender.class.getDeclaredMethod("",EventBuilder.class,FlushPolicy.class)).build(context.getDispatcher());
        } catch (final NoSuchMethodException e) {
            Log.error(TAG,strings[1],e);
        }

        // Lookup the most recent event details.
        final SyncListener eventStorage = storage.database().beginRead();
        try {
            final JSONObject blob = eventStorage.latestEvent();
            final int eventCount = eventStorage.count();
            // Marked successful once both reads succeed; a JSONException while parsing the blob
            // below is only logged.
            eventStorage.markSuccessful();

            // Load the details from the event blob.
            if (blob != null) {
                // If parsing throws partway, fields already read keep their values and the rest
                // keep their defaults of 0 or null.
                sequence = Flags.readSequence(blob);
                lastTimestamp = Flags.readTimestamp(blob);
                attributes = Collections.unmodifiableMap(new HashMap<>(Flags.readAttributes(blob)));
                pendingCount = eventCount;
            }
        } catch (final JSONException e) {
            Log.error(TAG,strings[3],e);
        } finally {
            eventStorage.end();
        }
        // Set after the try block, so it is recorded even when parsing failed.
        initialSequence = sequence;
        registry.register(this);
    }

    /**
     * Tasks already on the executor still run, but handleResult returns at once once stopped is
     * set.
     */
    public synchronized void shutdown() {
        stopped = true;
        batchStore.stop();
    }

    public void restart() {
        // Resetup the latch
        ready = new CountDownLatch(1);
        executor.execute(new RestartTask(this));
    }

    public void markReady() {
        ready.countDown();
    }

    /**
     * Expected on the dispatcher thread; sequence numbers are assigned here, so they follow the
     * order events are handled, not the order they were submitted.
     */
    final synchronized void handleResult(EventBuilder<?,?> event,FlushPolicy policy) {
        if (stopped) {
            return;
        }

        context.getDispatcher().checkThread();
        applySequence(event);

        Flags res = event.build();
        int type = res.getType();

        // applySequence just gave the builder the value of sequence, so a larger built number is
        // reported along with the counters.
        if (sequence < res.sequenceNumber) {
            Map<Object,Object> props = new HashMap<>();
            props.put(strings[20],strings[22]);
            props.put(strings[27],initialSequence);
            props.put(strings[24],sequence);
            props.put(strings[21],pendingCount);
            props.put(strings[26],res.sequenceNumber);

            context.getErrorReporter().report(ErrorCode.SEQUENCE_MISMATCH,props);
            Log.info(TAG,strings[25]+props);
        }

        int pending = pendingCount;
        // At exactly 1000 pending, any event not of type 12 is replaced by an overflow event
        // recording the count; above 1000 events are dropped. E.g. pendingCount 1000 and a tracked
        // event: only the overflow event is stored, taking one more sequence number, and
        // pendingCount becomes 1001, so later events hit the second branch.
        if (pending == 1000 && type != 12) {
            res = buildOverflowEvent(pending);
        } else if (pending > 1000) {
            Log.error(TAG,strings[23]);
            return;
        }

        applyValidation(res);

        batchStore.enqueue(res);

        try {
            // A JSON failure here is only logged; the event is still buffered and counted.
            eventSink.load(res.toJson());
        } catch (JSONException e) {
            Log.warn(TAG,strings[19],e);
        }

        pendingCount++;
        this.attributes = res.getAttributes();
        // Flush if needed
        if (policy == FlushPolicy.IMMEDIATE) {
            batchStore.flush();
        }
    }

    protected synchronized void enqueue(EventBuilder<?,?>event,FlushPolicy policy) {
        // Overwritten by every enqueued event, so throttling lasts only until an event of another
        // type is enqueued.
        throttled = (event.build().getType() == 14);
        // Make sure the attribute values fit JSON.
        CompressionUtil.stringifyNonJsonAttributes(event);
        executor.execute(new HandleEventTask(this,event,policy));
    }

    private synchronized void applyValidation(Flags res) {
        context.getDispatcher().checkThread();
        // Check the event attributes match.
        if (attributes != null && !DeepEquals.mapsEqual(res.getAttributes(),attributes) && !res.getName().equals(strings[5]) && !(res.sequenceNumber == 1)) {
            Log.debug(TAG,strings[4]);
        }
    }

    protected synchronized void trackEvent(String eventName,EventType eventType,Map<String, Object> attrs) {
        // Tracked events, enroll, flushAll, reset and setEnrolled use IMMEDIATE, so handleResult
        // flushes the buffer; trackAttributes, flushNow and track use DEFERRED and wait for a
        // later flush.
        submitNow(TrackedEvent.create().name(eventName).kind(eventType).attributes(attrs), FlushPolicy.IMMEDIATE);
    }

    protected synchronized void trackAttributes(String name,Map<String, Object> attrs) {
        submitNow(PropertiesEvent.create().name(name).attributes(attrs),FlushPolicy.DEFERRED);
    }

    protected synchronized void enroll(long seq) {
        submitNow(SequenceMarkerEvent.create().markSequence(seq), FlushPolicy.IMMEDIATE);
    }

    protected synchronized void flushNow() {
        submitNow(FlushNowEvent.create(),FlushPolicy.DEFERRED);
    }

    protected synchronized void flushAll() {
        submitNow(FlushAllEvent.create(),FlushPolicy.IMMEDIATE);
    }

    protected synchronized void reset(int state,Set<Long> eventSequenceSet) {
        submitNow(SequenceSetEvent.create().state(state).sequences(eventSequenceSet), FlushPolicy.IMMEDIATE);
    }

    /**
     * Records the expected time (previous plus one) next to the actual one and moves lastTimestamp
     * back to ts. It calls enqueue directly rather than submitNow, so it doesn't pass through
     * applyTimestamps again.
     */
    private synchronized void recordClockChange(long ts,long elapsed) {
        if (stopped) {
            return;
        }

        TimeChangeBuilder change = TimeChangeEvent.create();
        long expectedTimestamp = lastTimestamp + 1;

        change.setTimestamp(ts);
        lastTimestamp = ts;
        change.setUptime(elapsed);
        change.setClockOffset(clockOffset);

        applyIdentity(change);

        change.expectedTimestamp(expectedTimestamp).actualTimestamp(ts);
        enqueue(change, FlushPolicy.DEFERRED);
    }

    /**
     * Takes its own sequence number, so the event it replaces keeps the number it was already
     * given, which never reaches storage.
     */
    private synchronized Flags buildOverflowEvent(int eventCount) {
        context.getDispatcher().checkThread();
        OverflowBuilder overflow = OverflowEvent.create();
        stampNow(overflow);
        applySequence(overflow);
        return overflow.pendingCount(eventCount).build();
    }

    /**
     * Builds the summary of an upload: first and last sequence sent, server time from a response
     * header, and a new sequence number. A sequence stays -1 if its event can't be read; an empty
     * events list makes get(0) throw.
     */
    private synchronized Flags buildUploadResultEvent(List<JSONObject> events,HttpURLConnection connection) {
        context.getDispatcher().checkThread();
        long first = -1;
        long last = -1;

        try {
            first = Flags.readSequence(events.get(0));
        } catch (JSONException e) {
            Log.error(TAG,strings[6],e);
        }

        try {
            last = Flags.readSequence(events.get(events.size() - 1));
        } catch (JSONException e) {
            Log.error(TAG,strings[7],e);
        }

        long timestamp = -1;

        // Parses the date format from the header if it exists
        String header = connection.getHeaderField(strings[9]);

        try {
            if (header != null) {
                SimpleDateFormat format = new SimpleDateFormat(strings[14]);
                // timestamp stays -1 when the header is missing or cannot be parsed.
                timestamp = format.parse(header).getTime();
            } else {
                Log.warn(TAG,strings[10]);
            }
        } catch (ParseException e) {
            Log.verbose(TAG,strings[16] + header,e);
            if (Flags.mode != 0) {
                Log.warn(TAG,strings[10]);
            }
        }

        UploadResultBuilder response = UploadResultEvent.create();
        stampNow(response);
        applySequence(response);

        Flags result = response.serverTime(timestamp).firstSequence(first).lastSequence(last).build();

        // The result is numbered after every event already sent, so a last value at or above it
        // means the counter fell behind and is reported.
        if(last >= result.sequenceNumber) {
            Map<Object,Object> props = new HashMap<>();
            props.put(strings[15],strings[8]);
            props.put(strings[17],initialSequence);
            props.put(strings[12],sequence);
            props.put(strings[13],pendingCount);
            props.put(strings[11],result.sequenceNumber);
            context.getErrorReporter().report(ErrorCode.SEQUENCE_MISMATCH,props);
            Log.info(TAG,strings[18]+props);
        }

        return result;
    }

    protected synchronized void setEnrolled(Set<Long> eventSequenceSet) {
        // The identity set here is set again by stampNow in submitNow.
        submitNow(SequenceIdsEvent.create().sequences(eventSequenceSet).identity(identity.identityFor(Environment.current())), FlushPolicy.IMMEDIATE);
    }

    protected synchronized void track(List<Experiment> experiments) {
        // While throttled, experiment events are logged and dropped only when Flags.mode is 0; in
        // other modes they are still sent.
        if (throttled) {
            Log.verbose(TAG,strings[0]);
            if (Flags.mode == 0) {
                return;
            }
        }

        submitNow(ExperimentsEvent.create().experiments(experiments), FlushPolicy.DEFERRED);
    }

    protected synchronized void store(List<Experiment> experiments) {
    }

    /**
     * Uses the current clocks; submitWithTimes keeps the builder's own times but still passes them
     * through applyTimestamps.
     */
    protected synchronized void submitNow(EventBuilder<?,?> data,FlushPolicy policy) {
        if (stopped) {
            return;
        }

        stampNow(data);
        enqueue(data,policy);
    }

    protected synchronized void submitWithTimes(EventBuilder<?,?> data,FlushPolicy policy) {
        if (stopped) {
            return;
        }

        stampWithTimes(data,data.getTimestamp(),data.getUptime());
        enqueue(data,policy);
    }

    private synchronized void stampNow(EventBuilder<?,?> instance) {
        stampWithTimes(instance,System.currentTimeMillis(),SystemClock.elapsedRealtime());
    }

    private synchronized void stampWithTimes(EventBuilder<?,?> data,long timestamp,long uptime) {
        applyTimestamps(data,timestamp,uptime);
        applyIdentity(data);
    }

    private synchronized void applyTimestamps(EventBuilder<?,?> data,long timestamp,long uptime) {
        // If the clock went back by a minute or more, record the clock change first
        if (timestamp <= lastTimestamp - 60000) {
            recordClockChange(timestamp,uptime);
        }

        // The caller's time is kept here even when the stored timestamp is adjusted.
        data.setRequestedTimestamp(timestamp);

        if (timestamp > lastTimestamp) {
            data.setTimestamp(timestamp);
            lastTimestamp = timestamp;

            // In a non-zero mode a fresh time gets one more millisecond: last 500, now 700 gives
            // 701.
            if (Flags.mode != 0) {
                data.setTimestamp(lastTimestamp + 1);
                lastTimestamp++;
            }
        }
        // Otherwise keep timestamps strictly increasing by adding a millisecond to the previous one
        else {
            // E.g. last 500 and requested 480 gives 501.
            data.setTimestamp(lastTimestamp + 1);
            lastTimestamp++;
        }

        data.setUptime(uptime);
        data.setClockOffset(clockOffset);
    }

    private synchronized void applyIdentity(EventBuilder<?,?> data) {
        data.setIdentity(identity.identityFor(Environment.current()));
    }

    private synchronized void applySequence(EventBuilder<?,?> instance) {
        // E.g. sequence 41: the builder gets 42 and sequence becomes 42.
        instance.setSequence(sequence + 1);
        sequence++;
    }

    protected synchronized List<JSONObject> drain() {
        context.getDispatcher().checkThread();
        // Flushes first so buffered events are in the database before the read.
        batchStore.flush();

        SyncListener listener = storage.database().beginRead();
        List<JSONObject> events = new ArrayList<>();

        try {
            // Exceptions from the read are not caught; they propagate after end() runs.
            events = listener.readAll();
            listener.markSuccessful();
        } finally {
            listener.end();
        }

        return events;
    }

    protected synchronized boolean hasPending() {
        // A disabled dispatcher reports nothing pending without touching storage.
        if(!context.getDispatcher().isEnabled()) {
            return false;
        }
        return storedCount() != 0;
    }

    protected synchronized int storedCount() {
        context.getDispatcher().checkThread();
        int count = 0;
        SyncListener transaction = storage.database().beginRead();

        try {
            count = transaction.count();
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }

        // Adds events still in the buffer that haven't been written yet.
        return count + batchStore.size();
    }

    /**
     * Deletes the uploaded events and writes the buffer plus one result event in a single write
     * transaction.
     */
    protected synchronized void onUploaded(List<JSONObject> events,HttpURLConnection connection) {
        int mode = Flags.mode;
        context.getDispatcher().checkThread();
        Flags res = buildUploadResultEvent(events,connection);

        boolean completedWithoutExceptionEscaping = false;
        EventWriteTransaction transaction = storage.database().beginWrite();

        try {
// Update database
            transaction.delete(events);
            // Events still stored
            int stored = transaction.count();
            // The current count of pending events
            int count = stored + batchStore.size();
            // A mismatch is only logged: e.g. 10 left, 5 uploaded and pendingCount 16 logs but
            // continues.
            if(count + events.size() != pendingCount) {
                Log.info(TAG,strings[29] + count + strings[30] + events.size() + strings[28] + pendingCount);
            }

            // Same cap as handleResult, applied to what remains: at 1000 the upload result becomes
            // an overflow event, above 1000 nothing is added.
            if (count == 1000) {
                res = buildOverflowEvent(count);
            } else if (count > 1000) {
                res = null;
            }

            if (res != null) {
                applyValidation(res);
                batchStore.enqueue(res);
                attributes = res.getAttributes();
            }

            batchStore.writeTo(transaction);
            transaction.markSuccessful();
            completedWithoutExceptionEscaping = true;
        } finally {
            transaction.end();
            // The buffer is cleared only if the whole block completed; otherwise its events stay
            // for a later write.
            if(completedWithoutExceptionEscaping) {
                batchStore.clear();
            }
            // Runs after the write transaction has ended, because storedCount opens its own read.
            pendingCount = storedCount();
        }
        // mode was read on entry, so any change to Flags.mode during the upload is overwritten by
        // this increment.
        if (Log.debugEnabled) {
            mode++;
            Flags.mode = mode;
        }
    }

}
