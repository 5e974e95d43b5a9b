/*
 * Builds the URL as apiUrl + "/config/" + appKey + "/" + key, names the request after the class,
 * passes the etag on, and parses the body with the client's parseJson().
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

/** Fetches the configuration stored under a key. */
class ConfigRequest extends ApiRequest<JSONObject> {
    private final ApiClient apiClient;

    ConfigRequest(ApiClient apiClient, String key, String etag) {
        this(apiClient, ConfigRequest.class.getSimpleName(), apiClient.appConfig.apiUrl + "/config/" + apiClient.appKey + "/" + key, etag);
    }

    ConfigRequest(ApiClient apiClient, String name, String url, String etag) {
        super(name, url, etag, null);
        this.apiClient = apiClient;
    }

    @Override
    JSONObject parseResponse(InputStream inputStream) {
        return apiClient.parseJson(inputStream);
    }
}
