/*
 * Carries an optional inset rectangle for a drawable appearance. A null rectangle means the
 * drawable is used as is; otherwise the drawable is wrapped in an InsetDrawable. Insets come
 * either from JSON, where fromJson reads a nested object of four ints into left, right, top and
 * bottom, or from an existing drawable through fromDrawable. toJson writes them back into the
 * appearance object only when they are present. unwrapDrawable and applyTo let a caller strip an
 * inset wrapper and later put one back.
 */
package com.apptimize;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawableInsets {

    /**
     * Non-null value means we need a InsetDrawable.
     */
    private final Rect insets;

    private static final String[] STRINGS;

    static {
        // Decoded once at class load; the code refers to JSON keys only by their index.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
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
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private DrawableInsets(Rect insets) {
        this.insets = insets;
    }

    /**
     * Example: with insets of left 4, top 2, right 4 and bottom 2, the returned wrapper draws the
     * drawable 4 px in from each side and 2 px in from the top and bottom; with null insets, the
     * same drawable comes back.
     */
    private Drawable insetDrawable(Drawable drawable) {
        if (insets == null) {
            return drawable;
        }
        return new InsetDrawable(drawable, insets.left, insets.top, insets.right, insets.bottom);
    }

    private void writeInsets(JSONObject jsonAppearance) throws JSONException {
        // Null insets leave jsonAppearance untouched, so the absence of the insets object in JSON
        // stands for no wrapping.
        if (insets == null) {
            return;
        }
        JSONObject jsonInsets = new JSONObject();
        jsonInsets.put(STRINGS[3], insets.left);
        jsonInsets.put(STRINGS[1], insets.right);
        jsonInsets.put(STRINGS[2], insets.top);
        jsonInsets.put(STRINGS[0], insets.bottom);

        jsonAppearance.put(STRINGS[4], jsonInsets);
    }

    public void toJson(JSONObject jsonAppearance) throws JSONException {
        writeInsets(jsonAppearance);
    }

    private static Rect readInsets(JSONObject jsonAppearance) throws JSONException {

        // An absent section gives null insets; once the section is present, all four ints are
        // required, and getInt throws JSONException if any one is missing.
        if (!jsonAppearance.has(STRINGS[8])) {
            return null;
        }

        JSONObject jsonInsets = jsonAppearance.getJSONObject(STRINGS[7]);
        Rect insets = new Rect();
        insets.left = jsonInsets.getInt(STRINGS[10]);
        insets.right = jsonInsets.getInt(STRINGS[9]);
        insets.top = jsonInsets.getInt(STRINGS[6]);
        insets.bottom = jsonInsets.getInt(STRINGS[5]);

        return insets;
    }

    public static DrawableInsets fromJson(JSONObject jsonAppearance) throws JSONException {
        return new DrawableInsets(readInsets(jsonAppearance));
    }

    /**
     * Copies the insets from the drawable to a new Insets object.
     *
     * @param d Any Drawable is permitted.
     * @return Insets object, possibly with null rect.
     */
    public static DrawableInsets fromDrawable(Drawable d) {
        if (d instanceof InsetDrawable) {
            InsetDrawable inset = (InsetDrawable)d;
            Rect rect = new Rect();
            // getPadding fills the new rect with the padding that the inset drawable reports, and
            // that rect becomes the insets used by applyTo.
            inset.getPadding(rect);
            return new DrawableInsets(rect);
        } else {
            return new DrawableInsets(null);
        }
    }

    public static Drawable unwrapDrawable(Drawable d) {
        // Removes only one layer, so an InsetDrawable nested inside another one stays wrapped.
        if (d instanceof InsetDrawable) {
            InsetDrawable inset = (InsetDrawable) d;
            return inset.getDrawable();
        } else {
            return d;
        }
    }

    /**
     * Used with fromDrawable and unwrapDrawable, this wraps the inner drawable again with the rect
     * captured earlier.
     */
    public Drawable applyTo(Drawable d) {
        return insetDrawable(d);
    }
}
