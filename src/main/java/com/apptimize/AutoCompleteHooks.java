/*
 * Registers two AutoCompleteTextView properties with a ViewTracker. The first is a text property,
 * read through a CharSequence accessor and parsed by CharSequenceParser. The second is an integer
 * property, read through an int accessor and converted by IntValueConverter. Both the property
 * names and the accessor names come from the decoded string table.
 */
package com.apptimize;

import android.widget.AutoCompleteTextView;

/**
 * Registers tracked properties of AutoCompleteTextView.
 */
public class AutoCompleteHooks {
    /**
     * XOR key for this class's string table.
     */
    private static final int[] KEY = {11, 24, 29, 16, 54};
    private static final String[] STRINGS = {decode(""), decode(""), decode(""), decode("")};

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

    public static void registerProperties(final ViewTracker hook) {
        hook.track(PropertyBuilder.build(STRINGS[1], PropertyType.TEXT, new CharSequenceParser(), new PropertyAccessor<>(AutoCompleteTextView.class, CharSequence.class, STRINGS[2])));
        hook.track(PropertyBuilder.build(STRINGS[0], PropertyType.INTEGER, new IntValueConverter(),
                new PropertyAccessor(AutoCompleteTextView.class, int.class, STRINGS[3])));
    }

}
