/*
 * Reads and writes one JSON object as the whole UTF-8 content of a file. Both methods lock the
 * instance, so a load never interleaves with a save on the same Storage.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON document kept in a file. */
class Storage {
    private static final String TAG = Storage.class.getSimpleName();
    private final File file;

    Storage(File file) {
        this.file = file;
    }

    synchronized JSONObject load() {
        // A missing file, an unreadable one and invalid JSON all yield null; only the last two are
        // logged.
        if (!file.exists()) {
            return null;
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.warn(TAG, file.getPath(), e);
            return null;
        }
    }

    synchronized void save(JSONObject json) {
        if (json == null) {
            // Saving null removes the file, so the next load returns null.
            file.delete();
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.warn(TAG, file.getPath(), e);
        }
    }
}
