/*
 * Stores the method name as the variable's value, so getMethodName casts that value back to
 * String; usesDefault reports the flag given at construction.
 */
package com.apptimize;

/** The variable of a code-block test: its value names the method of the user's variant. */
class MethodVariable extends Variable {
    private final boolean usesDefault;

    MethodVariable(String name, String methodName, boolean usesDefault, Class<?> type, String key) {
        super(name, methodName);
        this.usesDefault = usesDefault;
    }

    String getMethodName() { return (String) value; }

    @Override
    boolean usesDefault() { return usesDefault; }
}
