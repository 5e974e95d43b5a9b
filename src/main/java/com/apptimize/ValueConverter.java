/*
 * Bridges a colour int and a typed colour value: subclasses build a value from 8-bit red, green
 * and blue, and split one back into components in r, g, b, a order.
 */
package com.apptimize;

import android.graphics.Color;

/** Turns colour values of one kind to and from a colour int (its RGB, and its alpha where the kind keeps one). */
public abstract class ValueConverter<T> implements Converter<Integer, T> {
    protected abstract T fromRgb(int r, int g, int b);

    protected abstract int[] toRgbaComponents(T value);

    public abstract Class<T> getValueClass();

    @Override
    public T toTarget(Integer color) {
        // Alpha is not passed on in this direction; only fromTarget carries it.
        return fromRgb(Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public Integer fromTarget(T value) {
        int[] c = toRgbaComponents(value);
        // Components are indexed 0 to 3 as r, g, b, a, so {255, 0, 0, 128} gives 0x80FF0000.
        return Color.argb(c[3], c[0], c[1], c[2]);
    }

    @Override
    public Class<Integer> getSourceType() {
        return Integer.class;
    }

    @Override
    public Class<? extends T> getTargetType() {
        return getValueClass();
    }
}
