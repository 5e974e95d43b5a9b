/*
 * Its fields are fixed at construction and read inside the package; type names the value's class,
 * and key is null for a value not kept in a dictionary, as in ExampleActivity.
 */
package com.apptimize;

/**
 * A dynamic variable of the app: its name, its type, its default value and, for a value kept in a dictionary, its key.
 * The experiment manager answers its value (ExperimentController.getVariableValue).
 */
public class ApptimizeVar<T> {
    final String name;
    final Class<T> type;
    final String key;
    final T defaultValue;

    public ApptimizeVar(String name, Class<T> type, String key, T defaultValue) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
