/*
 * Holds one request's fields, fixed at construction; each subclass decides how the response stream
 * becomes its result of type T.
 */
package com.apptimize;

import java.io.InputStream;

/** One request of ApiClient: its name, address, etag and body (GET without one), and how its answer is read. */
abstract class ApiRequest<T> {
    final String name;
    final String url;
    final String etag;
    final String body;

    ApiRequest(String name, String url, String etag, String body) {
        this.name = name;
        this.url = url;
        this.etag = etag;
        this.body = body;
    }

    abstract T parseResponse(InputStream inputStream);
}
