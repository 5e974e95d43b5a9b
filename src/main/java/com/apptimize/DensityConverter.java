/*
 * Converts integer sizes between unscaled values and values multiplied by an Android display
 * density, rounding to the nearest int for non-negative inputs.
 */
package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements Converter<Number, Number> {
    private float density;

    public DensityConverter(float density) {
        this.density = density;
    }

    public static DensityConverter fromDensity(Resources resources) {
        return new DensityConverter(resources.getDisplayMetrics().density);
    }

    /**
     * scaledDensity also includes the user's font scale.
     */
    public static DensityConverter fromScaledDensity(Resources resources) {
        return new DensityConverter(resources.getDisplayMetrics().scaledDensity);
    }

    @Override // com.apptimize.Converter
    public Number fromTarget(Number target) {
        // The input is truncated to int, divided by density, and 0.5 is added before truncating:
        // at density 3.0, 46 gives 15.83 and so 15, while 47 gives 16.17 and so 16.
        return (int) ((target.intValue() / this.density) + 0.5f);
    }

    @Override // com.apptimize.Converter
    public Number toTarget(Number value) {
        // At density 1.5, 10 becomes 15.0 plus 0.5, which truncates to 15, and 11 becomes 17.0,
        // which truncates to 17.
        return (int) ((value.intValue() * this.density) + 0.5f);
    }

    @Override // com.apptimize.Converter
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override // com.apptimize.Converter
    public Class<Number> getTargetType() {
        return Number.class;
    }
}
