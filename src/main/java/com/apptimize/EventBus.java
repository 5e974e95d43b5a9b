/*
 * Batches uploads. persist arms a single 30-second timer; when it fires, the flag is cleared and
 * notifyChanged asks the manager to schedule an upload, while upload posts the data it is given as
 * JSON. register must come first: until then uploadTimer is null, so persist does nothing, and
 * notifyChanged has no manager. close stops both further scheduling and uploads.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Uploads the manager's stats, attributes and stored events to the upload address of the settings, soon after they change, unless offline. */
class EventBus {
    private static final String TAG = EventBus.class.getSimpleName();
    private static final long UPLOAD_DELAY_MS = 30000L;
    private final ApptimizeContext context;
    private final StatsTracker stats;
    private final String uploadUrl;
    private ExperimentManager manager;
    private Subscription uploadTimer;
    /**
     * True while a timer run is pending, so repeated persist calls within the delay neither
     * restart nor add runs.
     */
    private boolean scheduled;
    /**
     * Volatile because notifyChanged and upload read it without taking the lock.
     */
    private volatile boolean closed;

    EventBus(ApptimizeContext context, StatsTracker stats, String uploadUrl) {
        this.context = context;
        this.stats = stats;
        this.uploadUrl = uploadUrl;
    }

    synchronized void register(ExperimentManager manager) {
        this.manager = manager;
        uploadTimer = context.getTimers().create(this::onTimer);
    }

    private void onTimer() {
        synchronized (this) {
            // Cleared before notifying, so a persist made while the upload is being scheduled arms
            // a new timer.
            scheduled = false;
        }
        notifyChanged();
    }

    // something new to upload: upload it after a delay that gathers what follows
    synchronized void persist() {
        if (!closed && uploadTimer != null && !scheduled) {
            scheduled = true;
            uploadTimer.runAfter(UPLOAD_DELAY_MS);
        }
    }

    void notifyChanged() {
        if (!closed && manager != null) manager.scheduleUpload();
    }

    synchronized void close() {
        closed = true;
        if (uploadTimer != null) uploadTimer.cancel();
    }

    // the connection of an accepted upload, for its reply to be read; null when nothing was accepted
    HttpURLConnection upload(List<?> tags, ConfigRecord record, ConfigSnapshot deviceState, Map<String, Object> userAttrs,
                             Map<String, Object> deviceAttrs, long startTime, List<?> events, ResultSnapshot state) {
        // Returns null without any request when closed, when no address is set, or when offline.
        if (closed || uploadUrl == null || context.getNetworkMonitor().isOffline()) return null;
        HttpURLConnection connection = null;
        try {
            // org.json's put with a null value removes the key, so a null state leaves tests out
            // of the body.
            JSONObject body = new JSONObject().put("tags", new JSONArray(tags)).put("record", record.toJson())
                    .put("device_state", deviceState.toJson()).put("user", new JSONObject(userAttrs))
                    .put("device", new JSONObject(deviceAttrs)).put("start", startTime).put("stats", stats.toJson())
                    .put("events", new JSONArray(events))
                    .put("tests", state == null ? null : new JSONObject(state.getTestIds()));
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any 2xx status is accepted, for example 204 / 100 == 2. The connection stays open
            // for the caller to read the reply and then disconnect.
            if (status / 100 == 2) return connection;
            Log.warn(TAG, "upload refused: " + status);
        } catch (IOException | JSONException | RuntimeException e) {
            Log.warn(TAG, "upload failed", e);
        }
        // Reached on refusals and failures; the connection is closed here because no caller will
        // read it.
        if (connection != null) connection.disconnect();
        return null;
    }
}
