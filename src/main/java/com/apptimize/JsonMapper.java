/*
 * Converts org.json trees into plain maps and lists and back, recursing through nested objects and
 * arrays. toMap and toList read each value through fromJson, and toJsonObject and toJsonArray
 * write each value through toJson. Values that are neither containers nor nulls pass through as
 * they are.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Turns JSON into maps and lists and back. */
final class JsonMapper {
    static Map<Object, Object> toMap(JSONObject json) throws JSONException {
        Map<Object, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL marks a JSON null, so mapping it to null lets callers test with == null;
        // toJson turns null back into JSONObject.NULL.
        return value == JSONObject.NULL ? null : value;
    }

    static JSONObject toJsonObject(Map<Object, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            // Keys become strings through String.valueOf, so a null key becomes the text null, and
            // keys 1 and "1" land on the same name, with the entry iterated last winning.
            json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
        }
        return json;
    }

    static JSONArray toJsonArray(List<Object> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object value : list) {
            array.put(toJson(value));
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJsonObject((Map<Object, Object>) value);
        }
        if (value instanceof List) {
            return toJsonArray((List<Object>) value);
        }
        return value == null ? JSONObject.NULL : value;
    }
}
