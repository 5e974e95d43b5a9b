package com.apptimize;

/** The logging class under another name: see Log. */
public class Logger extends Log {
}
