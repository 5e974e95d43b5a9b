package com.apptimize;

public interface Converter<S, T> {

    /**
     * Convert an instance of the source type to the target type.
     */
    T toTarget(S source) ;

    /**
     * Convert an instance of the target type back to the source type.
     */
    S fromTarget(T target);

    /**
     * The type of values that this converter works with.
     */
    Class<S> getSourceType();

    /**
     * The type of target values for this converter.
     */
    Class<? extends T> getTargetType();

}
