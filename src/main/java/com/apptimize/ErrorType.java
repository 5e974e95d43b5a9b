/*
 * Three specific error kinds the SDK can report.
 */
package com.apptimize;

enum ErrorType {
    STORAGE_LOCK_FAILED, UNSUPPORTED_VIEW_BINDING, WRONG_PROCESS
}
