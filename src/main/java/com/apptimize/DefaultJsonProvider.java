/*
 * Supplies a new, empty JSONObject on each call.
 */
package com.apptimize;

import org.json.JSONObject;

class DefaultJsonProvider {
    public static JSONObject create() {
        return new JSONObject();
    }
}
