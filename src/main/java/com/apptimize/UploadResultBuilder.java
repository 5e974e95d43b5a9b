/*
 * Each setter stores one value under its own key and returns the builder, so the server time and
 * the sequence range can be set in one chain.
 */
package com.apptimize;

/** Records an upload: the server's time and the first and last sequence numbers sent. */
final class UploadResultBuilder extends EventBuilder<UploadResultBuilder, Flags> {
    UploadResultBuilder() { super(9); }

    UploadResultBuilder serverTime(long time) { return put("server_time", time); }

    UploadResultBuilder firstSequence(long sequence) { return put("first_sequence", sequence); }

    UploadResultBuilder lastSequence(long sequence) { return put("last_sequence", sequence); }
}
