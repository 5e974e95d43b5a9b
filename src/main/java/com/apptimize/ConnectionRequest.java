/*
 * The method string is passed to ApiRequest as the request's name; parsing ignores the body and
 * returns the request URL.
 */
package com.apptimize;

import java.io.InputStream;

/** A request whose connection the caller takes (ApiClient.requestConnection); its answer is the address. */
class ConnectionRequest extends ApiRequest<String> {
    ConnectionRequest(ApiClient apiClient, String url, String method) {
        super(method, url, null, null);
    }

    @Override
    String parseResponse(InputStream inputStream) {
        return url;
    }
}
