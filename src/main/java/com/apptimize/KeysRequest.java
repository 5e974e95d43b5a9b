/*
 * Asks the API for this app's keys, sending the etag it was given, and turns the JSON object in
 * the reply into the set of its top-level names.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/** Fetches the keys under which the app's configurations are stored. */
class KeysRequest extends ApiRequest<Set<String>> {
    private final ApiClient apiClient;

    KeysRequest(ApiClient apiClient, String etag) {
        // The address is the API URL, then /keys/, then the app key.
        super(KeysRequest.class.getSimpleName(), apiClient.appConfig.apiUrl + "/keys/" + apiClient.appKey, etag, null);
        this.apiClient = apiClient;
    }

    @Override
    Set<String> parseResponse(InputStream inputStream) {
        Set<String> keys = new HashSet<String>();
        JSONObject json = apiClient.parseJson(inputStream);
        // When parseJson returns null the iterator stays null, so the loop ends at once and an
        // empty set comes back rather than null.
        for (Iterator<String> it = json == null ? null : json.keys(); it != null && it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }
}
