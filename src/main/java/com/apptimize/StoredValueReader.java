package com.apptimize;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Makes the value that the preferences don't hold yet: a new random id. */
class StoredValueReader implements Runnable {
    private final AtomicReference<String> value;

    StoredValueReader(AtomicReference<String> value) {
        this.value = value;
    }

    @Override
    public void run() {
        if (value.get() == null) {
            value.set(UUID.randomUUID().toString());
        }
    }
}
