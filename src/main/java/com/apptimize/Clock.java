/*
 * Interface for a time source that can be reset, started and stopped and gives long readings.
 */
package com.apptimize;

public interface Clock {
    long currentTime();

    void reset();

    void start();

    void stop();
}
