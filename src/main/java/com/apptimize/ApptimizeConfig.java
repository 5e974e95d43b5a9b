/*
 * Reads the server and editor addresses from system properties when an instance is made, and logs
 * each reported error code under one tag.
 */
package com.apptimize;

/** The SDK's server and editor addresses (settings), and the errors that its parts report, with their details, which it logs. */
public class ApptimizeConfig {
    private static final String TAG = "ApptimizeErrors";
    final String apiUrl = System.getProperty("com.apptimize.api.url", "http://localhost:8080");
    final String editorUrl = System.getProperty("com.apptimize.editor.url");

    public void report(Enum<?> code) {
        report(code, null);
    }

    public void report(Enum<?> code, Object details) {
        // A Throwable detail is logged with its stack trace; any other detail is appended as text,
        // and a null detail leaves just the code's name.
        if (details instanceof Throwable) {
            Log.error(TAG, code.name(), (Throwable) details);
        } else {
            Log.error(TAG, details == null ? code.name() : code.name() + ": " + details);
        }
    }
}
