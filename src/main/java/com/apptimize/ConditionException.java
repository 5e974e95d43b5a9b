/*
 * A JSONException carrying only a message, so catch blocks for JSON parsing also catch it.
 */
package com.apptimize;

class ConditionException extends org.json.JSONException {
    ConditionException(String message) {
        super(message);
    }
}
