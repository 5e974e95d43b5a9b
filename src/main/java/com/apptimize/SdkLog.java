package com.apptimize;

/** The logging class under another name: see Log. */
class SdkLog extends Log {
}
