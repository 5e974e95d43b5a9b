/*
 * Packs a provider name, an action name, an argument array and two checksums into a string-keyed
 * HashMap. Each value is kept both as a final field and as a map entry under a key from the keys
 * array, and one further entry pairs two of those keys.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ProviderActionMap extends HashMap<String, Object> {

    final String providerName;
    final String actionName;
    final Object[] args;
    final long msgChecksum;
    final long myChecksum;
    final ActionDispatcher outer;
    /**
     * Seven keys, filled once in the static initializer; the constructor uses index 4 as a value
     * rather than as a key.
     */
    private static final String[] keys;

    static {
        keys = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Undoes the per-character XOR masking of stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0)
        do {
            int mask;
            // The mask cycles through five values by character position, as in the other decode
            // methods but with different values.
            switch (i % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 4;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    ProviderActionMap(ActionDispatcher outer, String providerName, String actionName, Object[] args, long msgChecksum, long myChecksum) {
        boolean toggle = Toggle.value;
        this.outer = outer;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
        // The entry for keys[1] holds the fixed value keys[4], the same in every instance.
        put(keys[1], keys[4]);
        put(keys[0], this.providerName);
        put(keys[2], this.actionName);
        // Arrays.toString renders the arguments as text such as [a, 1], and as "null" for a null
        // array, so the map holds their text as it was at construction, not the array itself.
        put(keys[3], Arrays.toString(this.args));
        put(keys[6], Long.valueOf(this.msgChecksum));
        put(keys[5], Long.valueOf(this.myChecksum));
        if (Log.toggle) {
            Toggle.value = !toggle;
        }
    }
}
