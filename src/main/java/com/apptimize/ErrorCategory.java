/*
 * Two error categories: parsing and sync.
 */
package com.apptimize;

enum ErrorCategory {
    PARSING, SYNC
}
