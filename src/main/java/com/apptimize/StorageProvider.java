/*
 * Holds one LocalDatabase given at construction and returns that same instance on every call.
 */
package com.apptimize;

/** Gives the SDK's store. */
class StorageProvider {
    private final LocalDatabase database;

    StorageProvider(LocalDatabase database) {
        this.database = database;
    }

    LocalDatabase database() { return database; }
}
