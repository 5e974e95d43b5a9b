package com.apptimize;

import java.util.UUID;

/** Makes the value that the preferences don't hold yet: a new random id. */
class StoredValueReader implements Runnable {
    private final java.util.concurrent.atomic.AtomicReference<String> value;

    StoredValueReader(java.util.concurrent.atomic.AtomicReference<String> value) {
        this.value = value;
    }

    @Override
    public void run() {
        if (value.get() == null) {
            value.set(UUID.randomUUID().toString());
        }
    }
}
