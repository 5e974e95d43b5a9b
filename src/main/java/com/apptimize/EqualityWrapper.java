/*
 * Makes equality and hashing follow the wrapped value. The second constructor argument is not
 * stored, and a null value makes equals and hashCode throw a NullPointerException.
 */
package com.apptimize;

public class EqualityWrapper {
    private Object value;
    EqualityWrapper(Object value, Object other) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object comparedObj) {
        return (comparedObj instanceof EqualityWrapper) &&
                (value.equals(((EqualityWrapper) comparedObj).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
