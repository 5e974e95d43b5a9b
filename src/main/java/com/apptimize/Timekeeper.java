package com.apptimize;

/** Keeps the time spans (TimeSpan) of what it measures. */
class Timekeeper {
}
