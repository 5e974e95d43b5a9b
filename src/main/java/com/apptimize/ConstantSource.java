package com.apptimize;

final class ConstantSource extends ValueSource {
    ConstantSource(String value) {
        super("value", value);
    }

    @Override
    Object getValue(EventContext context) {
        return text;
    }
}
