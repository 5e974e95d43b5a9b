/*
 * Converts between any JSON Number and Integer. toTarget narrows with intValue(), so 3.9 becomes 3
 * and a long above Integer.MAX_VALUE wraps around. fromTarget returns the Integer unchanged as a
 * Number.
 */
package com.apptimize;

/** Integer properties: any JSON number as the view's int. */
class IntValueConverter implements Converter<Number, Integer> {
    @Override
    public Integer toTarget(Number source) {
        return source.intValue();
    }

    @Override
    public Number fromTarget(Integer target) {
        return target;
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
}
