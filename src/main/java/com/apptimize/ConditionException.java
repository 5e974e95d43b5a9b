package com.apptimize;

class ConditionException extends Exception {
    ConditionException(String message) {
        super(message);
    }
}
