/*
 * Resolves names to files in the app-private "apptimize" directory and reads a file back as a
 * CacheEntry of its modification time and UTF-8 text. A read that fails is reported as LOAD_FAILED
 * and the file is removed, so the next load finds nothing.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/** The SDK's folder of cached configuration files. */
final class FileStore {
    private FileStore() {
    }

    static File getDirectory(Context context) {
        // getDir creates the directory when it is absent, and MODE_PRIVATE limits it to this app.
        return context.getDir("apptimize", Context.MODE_PRIVATE);
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    /** The file's entry, or null when there is none; a file that can't be read is reported and deleted. */
    static CacheEntry loadEntry(Context context, ApptimizeContext apptimizeContext, String name) {
        File file = getFile(context, name);
        // A path that exists but is a directory also gives null.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new CacheEntry(new Date(file.lastModified()), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            apptimizeContext.getErrorReporter().report(ErrorCode.LOAD_FAILED, e);
            // The delete result is ignored. If the delete fails, the next call tries to read the
            // file again.
            file.delete();
            return null;
        }
    }
}
