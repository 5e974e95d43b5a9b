/*
 * Static helpers that share nothing beyond the decoded string table. They cover wall-clock
 * seconds, counting non-null arguments, filtering a map by key type, formatting an exception and
 * its trace as text, and deleting a file tree.
 */
package com.apptimize;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CommonUtils {
    private static final int[] KEY = {23, 82, 84, 97, 91};
    private static final String[] STRINGS = {decode(""), decode("")};
    private static final String TAG = CommonUtils.class.getSimpleName();

    // Each character is XORed with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0)
        do {
            chars[i] ^= KEY[i % 5];
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public static double currentTimeSeconds() {
        // Dividing by 1000.0 keeps the fractional part, so 1500 ms gives 1.5 rather than 1.
        return ((double) System.currentTimeMillis()) / 1000.0;
    }

    public static String getDefaultString() {
        return STRINGS[0];
    }

    /**
     * With TaskRunner.counter at zero every argument is visited, so (a, null, b) gives 2; an empty
     * argument list gives 0.
     */
    public static int countNonNull(Object... objs) {
        int i = TaskRunner.counter;
        int result = 0;
        for (Object o : objs) {
            result += (o != null ? 1 : 0);
            if (i != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Each entry whose key is an instance of keyClass is copied, with the key cast to U and the
     * value unchanged. A null key fails isInstance and is dropped. The result is a new HashMap and
     * the input map is left as it was.
     */
    public static <T, U extends T, V> Map<U, V> filterByKeyType(Map<T, V> map, Class<U> keyClass) {
        int i = TaskRunner.counter;
        Map<U, V> result = new HashMap<U, V>();
        for (Map.Entry<T, V> entry : map.entrySet()) {
            if (keyClass.isInstance(entry.getKey())) {
                result.put(keyClass.cast(entry.getKey()), entry.getValue());
            }
            if (i != 0) {
                break;
            }
        }
        return result;
    }

    public static String stackTraceToString(Exception e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // The header line joins the class name, a separator from the table and the message, which
        // prints as "null" when there is none; the full trace follows it.
        printWriter.println(e.getClass().getName() + STRINGS[1] + e.getMessage());
        e.printStackTrace(printWriter);

        return writer.toString();
    }

    public static void deleteRecursively(File rootDir) {
        int i = TaskRunner.counter;
        // listFiles gives null for a plain file or an unreadable directory. A directory must be
        // empty before delete can succeed, so children are removed first. The final delete's
        // result is ignored, so a failure goes unnoticed.
        File[] children = rootDir.listFiles();
        if (rootDir.isDirectory() && children != null) {
            for (File child : children) {
                if (child != null) {
                    deleteRecursively(child);
                }
                if (i != 0) {
                    break;
                }
            }
        }
        rootDir.delete();
    }
}
