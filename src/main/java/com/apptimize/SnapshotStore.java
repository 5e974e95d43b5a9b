/*
 * Keeps an insertion-ordered set of string-keyed maps and reports an Adler32 checksum of them
 * through the Clock methods. The constructor wires a Transport whose DATA listener feeds this
 * store, builds the uploader event handler, then starts the transport. New maps arrive through
 * load; they are filtered to String keys, and when one is new it is sent through the uploader with
 * the checksum taken after the add. Most methods synchronize on the instance because entries is
 * both replaced and read from them; stop and reset call the dispatcher's checkThread first.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotStore implements Clock
{
    private static final String TAG = SnapshotStore.class.getSimpleName();
    /**
     * LinkedHashSet keeps insertion order, which both the checksum and toJson follow, and ignores
     * a map equal to one already held.
     */
    private LinkedHashSet<Map<String, Object>> entries;
    private Transport transport;
    private ApptimizeContext session;
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Reverses the XOR obfuscation applied to string literals.
    private static String decode(final String input) {
        final char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public SnapshotStore(final NetworkFactory networkFactory, final ApptimizeContext session) {
        entries = new LinkedHashSet<Map<String, Object>>();

        transport = new Transport(this, networkFactory, session);
        this.session = session;
        // The listener is attached before start() runs at the end of the constructor.
        transport.addListener(Transport.DATA, new EntriesListener(this));
        try {
            // If the reflective lookup throws, the exception is logged and uploader keeps its
            // default null.
            uploader = new UploaderBuilder(this)
                    .register(strings[3], SnapshotStore.class.getDeclaredMethod("", Map.class))
                    .build(session.getCore());
        } catch (NoSuchMethodException e) {
            Log.critical(TAG, strings[2], e);
        }

        start();
    }

    /**
     * A fresh set is built and swapped in only at the end, so a JSONException partway through
     * leaves the earlier entries in place.
     */
    synchronized void loadEntries(final JSONArray array) throws JSONException {
        final int dbg = Flags.mode;
        LinkedHashSet<Map<String, Object>> set = new LinkedHashSet<>();

        for (int i = 0; i < array.length(); ++i) {
            set.add(CommonUtils.filterByKeyType(JsonMapper.toMap(array.getJSONObject(i)), String.class));
            if (dbg != 0) {
                break;
            }
        }
        entries = set;
    }

    @Override
    public synchronized long currentTime() {
        final int dbg = Flags.mode;
        // The Adler32 runs over each entry's serialized form in set order, so the same entries in
        // the same order give the same value; it is a content fingerprint rather than a clock
        // reading, and an empty set yields Adler32's starting value of 1.
        Adler32 checksum = new Adler32();
        for (Map<String, Object> m : entries) {
            CompressionUtil.update(checksum, CompressionUtil.serialize(m));
            if (dbg != 0) {
                break;
            }
        }
        return checksum.getValue();
    }

    @Override
    public void stop() {
        session.getDispatcher().checkThread();
        transport.stop();
    }

    @Override
    public void reset() {
        session.getDispatcher().checkThread();
        // Pushes the current checksum of all entries to the uploader.
        uploader.update(currentTime());
    }

    @Override
    public synchronized void start() {
        transport.start();
    }

    /**
     * Each map becomes one JSONObject, and array order matches set order.
     */
    final synchronized JSONArray toJson() {
        final int dbg = Flags.mode;
        JSONArray array = new JSONArray();
        for (Map<String, Object> localEntry : entries) {
            array.put(new JSONObject(localEntry));
            if (dbg != 0) {
                break;
            }
        }
        return array;
    }

    /**
     * A parse failure is logged and reported as LOAD_FAILED instead of being thrown to the caller.
     */
    public synchronized void load(final JSONObject object) {
        try {
            addEntry(JsonMapper.toMap(object));
        } catch (JSONException ex) {
            Log.info(TAG, strings[1]);
            session.getErrorReporter().report(ErrorCode.LOAD_FAILED);
        }
    }

    private EventHandler uploader;

    /**
     * The set stores the String-key-filtered map, but the unfiltered map is what is sent. Sending
     * happens only when add returns true, so a duplicate causes no upload, and currentTime is
     * computed after the add, so it already includes the new entry.
     */
    private synchronized void addEntry(final Map<Object, Object> entry) {
        if (entries.add(CommonUtils.filterByKeyType(entry, String.class))) {
            uploader.send(strings[0], currentTime(), new Object[]{entry});
        }
    }

    /**
     * Returns a copy in set order, so callers cannot change the stored set through it.
     */
    public synchronized List<Map<String, Object>> getEntries() {
        return new ArrayList<Map<String, Object>>(entries);
    }
}
