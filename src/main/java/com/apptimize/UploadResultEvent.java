/*
 * Each create call returns a new, empty builder for an upload record.
 */
package com.apptimize;

/** Makes the events that record an upload. */
final class UploadResultEvent {
    static UploadResultBuilder create() { return new UploadResultBuilder(); }
}
