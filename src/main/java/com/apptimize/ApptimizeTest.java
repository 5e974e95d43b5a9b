/*
 * The app's subclass supplies the variants; baseline() is the one method every subclass must
 * implement.
 */
package com.apptimize;

/**
 * A code-block test: the app subclasses it with baseline() and one public method without arguments per
 * variant; runTest calls the method of the user's variant, else baseline().
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
