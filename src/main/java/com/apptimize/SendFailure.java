/*
 * A ConditionException that carries only a message.
 */
package com.apptimize;

final class SendFailure extends ConditionException {
    SendFailure(String message) {
        super(message);
    }
}
