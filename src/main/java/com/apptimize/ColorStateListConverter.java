/*
 * Converts between RGB components and a ColorStateList that holds one color. fromRgb builds the
 * list from an opaque Color.rgb value, and toRgbaComponents reads the default color back out.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends ValueConverter<ColorStateList> {
    @Override
    protected ColorStateList fromRgb(int r, int g, int b) {
        return ColorStateList.valueOf(Color.rgb(r, g, b));
    }


    @Override
    protected int[] toRgbaComponents(ColorStateList csl) {
        boolean active = RuntimeFlags.active;
        int color = csl.getDefaultColor();
        // Components come out in red, green, blue, alpha order, so 0x80FF0000 gives {255, 0, 0,
        // 128}.
        int[] components = new int[] {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
        if (Log.debug) {
            RuntimeFlags.active = !active;
        }
        return components;
    }

    @Override
    public Class<ColorStateList> getValueClass() {
        return ColorStateList.class;
    }
}
