/*
 * Declares a callback receiving an event value and an integer size.
 */
package com.apptimize;

public interface ValueListener
{
    public void onEvent(Object value, int size);
}
