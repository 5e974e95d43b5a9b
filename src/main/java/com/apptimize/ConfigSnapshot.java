/*
 * Holds a set of config messages that cannot be changed, kept both as a map keyed by id and as a
 * list, together with a timestamp, and converts the set to and from JSON. fromJson parses the map
 * and the list and reads the timestamp. It then applies named rule overrides to the map, and only
 * after that does the constructor copy everything into unmodifiable collections. toJson writes the
 * map, the list and the timestamp back out under their own keys. JSON key names and log messages
 * come from the STRINGS table, which is filled once at class load.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSnapshot {

    /**
     * Keyed by message id; parseMap requires each key to equal the metadata id of its message.
     */
    private final Map<Long, ConfigMessage> fileMap;
    private final List<ConfigMessage> fileList;
    private final long timestamp;

    private static final String[] STRINGS;

    private static final String TAG = ConfigSnapshot.class.getSimpleName();

    static {
        // Each entry is decoded once at class load, and the code refers to JSON keys and messages
        // only by their index into STRINGS.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR encoding of the string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with period five, so character i uses the key chosen by i mod 5; for
            // example, character 7 uses the case-2 key.
            switch (i % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Empty snapshot with no messages in the map or the list and a timestamp of 1.
     */
    ConfigSnapshot() {
        this.fileMap = Collections.unmodifiableMap(new HashMap<Long, ConfigMessage>());
        this.fileList = Collections.unmodifiableList(new ArrayList<ConfigMessage>());
        this.timestamp = 1L;
    }

    ConfigSnapshot(Map<Long, ConfigMessage> fileMap, List<ConfigMessage> fileList, long timestamp) {
        // Both collections are required. The copies below detach the snapshot from later changes
        // to the caller's map and list, and the unmodifiable wrappers block changes made through
        // getMap and getList.
        if (fileMap == null || fileList == null) {
            throw new NullPointerException();
        }
        this.fileMap = Collections.unmodifiableMap(new HashMap<Long, ConfigMessage>(fileMap));
        this.fileList = Collections.unmodifiableList(new ArrayList<ConfigMessage>(fileList));
        this.timestamp = timestamp;
    }

    public static ConfigSnapshot fromJson(JSONObject jsonSnapshot, ApptimizeContext env) throws JSONException {
        Map<Long, ConfigMessage> fileMap = parseMap(jsonSnapshot, env);
        List<ConfigMessage> fileList = parseList(jsonSnapshot, env);
        long timestamp = jsonSnapshot.getLong(STRINGS[9]);

        // Overrides run on the map while it is still mutable, before the constructor freezes it;
        // they are not applied to the list.
        applyOverrides(jsonSnapshot, fileMap);

        return new ConfigSnapshot(fileMap, fileList, timestamp);
    }

    private static Map<Long, ConfigMessage> parseMap(JSONObject jsonSnapshot, ApptimizeContext env) throws JSONException {
        // When RuleEvent.flag is nonzero, the loop below stops after its first entry; the other
        // loops in this class follow the same pattern.
        int flag = RuleEvent.flag;
        Map<Long, ConfigMessage> snapshot = new HashMap<Long, ConfigMessage>();
        // A missing map section gives an empty map rather than an error.
        if (!jsonSnapshot.has(STRINGS[1])) {
            return snapshot;
        }
        JSONObject jsonMap = jsonSnapshot.getJSONObject(STRINGS[2]);
        Iterator<String> i = jsonMap.keys();
        while (i.hasNext()) {
            String key = i.next();
            Long keyId;
            // Keys must be decimal ids: "42" becomes 42, while "abc" throws a JSONException whose
            // message ends with the key.
            try {
                keyId = Long.parseLong(key);
            } catch (NumberFormatException e) {
                throw new JSONException(STRINGS[3] + key);
            }
            ConfigMessage value = ConfigMessage.fromJson(jsonMap.getJSONObject(key), env);
            // Rejects an entry whose message metadata id differs from its key, so lookups by id
            // always find the matching message.
            if (!keyId.equals(value.metadata.getId())) {
                throw new JSONException(STRINGS[0]);
            }
            snapshot.put(Long.parseLong(key), value);
            if (flag != 0) {
                break;
            }
        }
        return snapshot;
    }

    private static List<ConfigMessage> parseList(JSONObject jsonSnapshot, ApptimizeContext env) throws JSONException {
        int flag = RuleEvent.flag;
        List<ConfigMessage> snapshot = new ArrayList<ConfigMessage>();
        // getJSONArray throws JSONException when the array is absent, so the list section is
        // mandatory, unlike the map section.
        JSONArray jsonList = jsonSnapshot.getJSONArray(STRINGS[4]);
        for (int i = 0; i < jsonList.length(); i++) {
            ConfigMessage message = null;
            try {
                // A JSONException here is logged and the entry is retried as a rule override; a
                // null result also triggers that retry.
                message = ConfigMessage.fromJson(jsonList.getJSONObject(i), env);
            } catch (JSONException e) {
                Log.warn(TAG, STRINGS[5]);
            }

            // Fall back to reading the entry as a rule override.
            if (message == null) {
                // A JSONException from this second attempt is not caught, so it ends the whole
                // parse.
                message = RuleOverrides.createMessage(RuleOverride.fromJson(jsonList.getJSONObject(i)));
            }

            // Entries that neither path turns into a message are skipped.
            if (message != null) {
                snapshot.add(message);
            }
            if (flag != 0) {
                break;
            }
        }
        return snapshot;
    }

    private static void applyOverrides(JSONObject jsonSnapshot, Map<Long, ConfigMessage> fileMap) throws JSONException {
        int flag = RuleEvent.flag;
        // optJSONObject returns null when the section is missing, which makes overrides optional.
        JSONObject overrides = jsonSnapshot.optJSONObject(STRINGS[10]);
        if (overrides == null) {
            return;
        }
        Iterator<String> iterator = overrides.keys();
        while (iterator.hasNext()){
            String key = iterator.next();
            RuleOverride override = RuleOverride.fromJson(overrides.getJSONObject(key));
            // Each override must be stored under its own name; a mismatch fails the whole parse.
            if (!key.equals(override.name)) {
                throw new JSONException(STRINGS[11]);
            }
            RuleOverrides.applyOverride(override, fileMap);
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Map keys are written as decimal strings, the list as an array in its stored order, and the
     * timestamp as a long.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(STRINGS[8], mapToJson());
        json.put(STRINGS[6], listToJson());
        json.put(STRINGS[7], timestamp);
        return json;
    }

    private synchronized JSONObject mapToJson() throws JSONException {
        int flag = RuleEvent.flag;
        JSONObject json = new JSONObject();
        for (Map.Entry<Long, ConfigMessage> entry : fileMap.entrySet()) {
            // String.valueOf turns 42L into "42", the form that parseMap reads back with
            // Long.parseLong.
            json.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (flag != 0) {
                break;
            }
        }
        return json;
    }

    private synchronized JSONArray listToJson() throws JSONException {
        int flag = RuleEvent.flag;
        JSONArray json = new JSONArray();
        for (ConfigMessage message : fileList) {
            json.put(message.toJson());
            if (flag != 0) {
                break;
            }
        }
        return json;
    }

    /**
     * Returns the unmodifiable view, so any attempt to change it throws
     * UnsupportedOperationException.
     */
    public Map<Long, ConfigMessage> getMap() {
        return fileMap;
    }

    public List<ConfigMessage> getList() {
        return fileList;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
