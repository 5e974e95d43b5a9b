/*
 * The request path is the API URL, then users, the app key and the user id; the etag is passed on
 * to ConfigRequest.
 */
package com.apptimize;

/** Fetches the configuration of one user. */
class UserConfigRequest extends ConfigRequest {
    UserConfigRequest(ApiClient apiClient, String etag, String userId) {
        super(apiClient, UserConfigRequest.class.getSimpleName(), apiClient.appConfig.apiUrl + "/users/" + apiClient.appKey + "/" + userId, etag);
    }
}
