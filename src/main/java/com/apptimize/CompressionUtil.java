/*
 * Gzips and un-gzips UTF-8 text, turns values into stable byte sequences for checksums, and
 * coerces values into forms that a Bundle or JSON can hold. The serialize overloads sort before
 * they stringify, so equal content yields equal bytes whatever the iteration order.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** gzip for what the SDK sends and receives, and stable bytes of values for checksums. */
class CompressionUtil {

    static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(text.getBytes(StandardCharsets.UTF_8));
        // close() must come before toByteArray(): it finishes the deflater and writes the gzip
        // trailer, and without it the output is truncated.
        gzip.close();
        return out.toByteArray();
    }

    static String decompress(byte[] data) throws IOException {
        return new String(decompress(new ByteArrayInputStream(data)), StandardCharsets.UTF_8);
    }

    static byte[] decompress(InputStream in) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4 KB chunks until read() signals the end of the gzip data.
        for (int n; (n = gzip.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Makes the arguments fit a Bundle: what is not Serializable goes as its text. */
    static void stringifyNonSerializable(Object[] args) {
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] != null && !(args[i] instanceof Serializable)) {
                args[i] = String.valueOf(args[i]);
            }
        }
    }

    /** Makes the event's attribute values fit JSON: what JSON cannot hold goes as its text. */
    static void stringifyNonJsonAttributes(EventBuilder<?, ?> event) {
        for (Map.Entry<String, Object> entry : event.getAttributes().entrySet()) {
            // wrap() returns null for values that JSON cannot represent, and only those entries
            // are replaced, in place, through setValue.
            if (entry.getValue() != null && org.json.JSONObject.wrap(entry.getValue()) == null) {
                entry.setValue(String.valueOf(entry.getValue()));
            }
        }
    }

    static byte[] serialize(Map<String, Object> map) {
        // The TreeMap orders the keys, so the same map always gives the same bytes; for example
        // {b=2, a=1} becomes "{a=1, b=2}".
        return String.valueOf(new TreeMap<String, Object>(map)).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] serialize(Collection<?> values) {
        // Values are stringified before sorting and the TreeSet drops duplicates, so [2, 1, 2]
        // serializes as "[1, 2]".
        TreeSet<String> sorted = new TreeSet<String>();
        for (Object v : values) {
            sorted.add(String.valueOf(v));
        }
        return sorted.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void update(Checksum checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }
}
