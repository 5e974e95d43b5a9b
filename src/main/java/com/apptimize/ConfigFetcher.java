/*
 * Starts a configuration fetch through the ApiClient with itself as the listener. On success, it
 * writes the response to ConfigCache and then passes it, as a map, to ExperimentManager.
 * Not-modified, skipped and failed fetches only log, so the configuration already loaded stays in
 * use.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the app's configuration: a new one goes to the config cache and the experiment manager, else the current one stays. */
class ConfigFetcher implements ResponseListener<JSONObject> {
    private static final String TAG = ConfigFetcher.class.getSimpleName();
    private final ApiClient apiClient;
    private final ConfigCache cache;
    private final ExperimentManager manager;

    ConfigFetcher(ApiClient apiClient, ConfigCache cache, ExperimentManager manager) {
        this.apiClient = apiClient;
        this.cache = cache;
        this.manager = manager;
    }

    void refresh() {
        Log.info(TAG, "fetching the configuration");
        // Passing this as the listener means the outcome is delivered to the callbacks below.
        apiClient.fetchConfig(apiClient.appKey, null, this);
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        Log.info(TAG, "configuration received");
        // The cache is written before the conversion, so a response that JsonMapper cannot convert
        // is still cached.
        cache.applyResponse(result);
        try {
            manager.handleResponse(JsonMapper.toMap(result));
        } catch (JSONException e) {
            Log.error(TAG, "configuration not readable", e);
        }
    }

    @Override
    public void onNotModified() {
        Log.info(TAG, "configuration not modified: the current one stays");
    }

    @Override
    public void onSkipped() {
        Log.info(TAG, "offline: configuration fetch skipped, the current one stays");
    }

    @Override
    public void onFailure() {
        Log.warn(TAG, "configuration fetch failed: the current one stays");
    }
}
