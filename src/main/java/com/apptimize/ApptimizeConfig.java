package com.apptimize;

/** Takes the errors that the SDK's parts report, with their details, and logs them. */
public class ApptimizeConfig {
    private static final String TAG = "ApptimizeErrors";

    public void report(Enum<?> code) {
        report(code, null);
    }

    public void report(Enum<?> code, Object details) {
        if (details instanceof Throwable) {
            Log.error(TAG, code.name(), (Throwable) details);
        } else {
            Log.error(TAG, details == null ? code.name() : code.name() + ": " + details);
        }
    }
}
