/*
 * Every method has a default, so implementers override only what they need. The defaults funnel
 * onNotModified, onSuccess and onFailure into onFinish, and onSkipped into onCancel.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/** Told how an ApiClient request ended; each outcome ends in onFinish, a skip (offline) in onCancel. */
interface ResponseListener<T> {
    default void onStart() {
    }

    default void onSkipped() {
        onCancel();
    }

    default void onNotModified() {
        onFinish();
    }

    default void onSuccess(T result, HttpURLConnection connection) {
        // Needs a non-null connection; an override that skips this default also loses the capture
        // and the onFinish call.
        captureConnection(connection.getURL().toString(), connection);
        onFinish();
    }

    default void onFailure() {
        onFinish();
    }

    default void captureConnection(String url, HttpURLConnection connection) {
    }

    default void onFinish() {
    }

    default void onCancel() {
    }
}
