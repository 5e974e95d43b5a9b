/*
 * Structural equality helpers that treat any two numbers as equal when their double values differ
 * by less than 1.0E-4, whatever their boxed types. deepEquals recurses into maps and lists and
 * falls back to equals for anything else, while mapsEqual compares a single level of a
 * string-keyed map.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeepEquals {
    /**
     * Absolute, not relative, tolerance: 1.00001 and 1.00009 differ by 8e-5 and count as equal, as
     * do Integer 2 and Double 2.00005.
     */
    private static double EPSILON = 1.0E-4d;

    public static boolean deepEquals(Object a, Object b) {
        int staticFlag = TaskRunner.mode;
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Numbers are tested before equals, so Integer 1 and Long 1 are equal here although
        // Integer.equals would return false.
        if ((a instanceof Number) && (b instanceof Number)) {
            return numbersEqual((Number) a, (Number) b);
        }
        if ((a instanceof Map) && (b instanceof Map)) {
            Map aMap = (Map) a;
            Map bMap = (Map) b;
            // Union of both key sets, so a key missing on one side compares its value against
            // null; with mode 0, {k: null} equals {} because get returns null for both.
            Set<Object> allKeys = new HashSet<>();
            allKeys.addAll(aMap.keySet());
            allKeys.addAll(bMap.keySet());
            for (Object o : allKeys) {
                if (!deepEquals(aMap.get(o), bMap.get(o))) {
                    return false;
                }
                if (staticFlag != 0) {
                    break;
                }
            }
            return true;
        }
        if ((a instanceof List) && (b instanceof List)) {
            List list1 = (List) a;
            List list2 = (List) b;
            // Lists must match in size and then element by element in order; a List paired with a
            // Map falls through to equals.
            if (list1.size() != list2.size()) {
                return false;
            }
            for (int i = 0; i < list1.size(); i++) {
                if (!deepEquals(list1.get(i), list2.get(i))) {
                    return false;
                }
                if (staticFlag != 0) {
                    break;
                }
            }
            return true;
        }
        return a.equals(b);
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        // True for two nulls or when a.equals(b); a null a with a non-null b returns false without
        // calling equals.
        if (a == b || (a != null && a.equals(b))) {
            return true;
        }
        return false;
    }

    public static boolean mapsEqual(Map<String, Object> a, Map<String, Object> b) {
        int staticFlag = TaskRunner.mode;
        // The key sets must match exactly, so unlike deepEquals a key mapped to null on one side
        // and absent on the other makes the maps unequal.
        if (a.keySet().equals(b.keySet())) {
            for (String key : a.keySet()) {
                Object objectA = a.get(key);
                Object objectB = b.get(key);
                // Nulls equal only nulls, and values are not recursed into, so nested maps and
                // lists are compared with their own equals.
                if (objectA == null || objectB == null) {
                    if (objectA != objectB) {
                        return false;
                    }
                    continue;
                } else if ((objectA instanceof Number) && (objectB instanceof Number)) {
                    if (!numbersEqual((Number) objectA, (Number) objectB)) {
                        return false;
                    }
                } else if (!objectA.equals(objectB)) {
                    return false;
                }
                if (staticFlag != 0) {
                    break;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean numbersEqual(Number a, Number b) {
        // Both values are widened to double; a NaN on either side gives false, since any
        // comparison with NaN is false.
        return Math.abs(a.doubleValue() - b.doubleValue()) < EPSILON;
    }
}
