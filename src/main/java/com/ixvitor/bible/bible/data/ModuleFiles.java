/*
 * Maps module ids and import session ids onto paths under a "bible" directory in the app's files
 * directory. Module ids must be 64 lowercase hex characters and session or deletion ids must parse
 * as UUIDs before they enter a path. Every directory goes through directory(), which checks that
 * the path stays under the root and creates the directory when it is missing.
 */
package com.ixvitor.bible.bible.data;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/** Collision-free paths for immutable Bible modules in private storage. */
public final class ModuleFiles {
    private final File root;

    public ModuleFiles(Context context) {
        root = new File(context.getApplicationContext().getFilesDir(), "bible");
    }

    public File file(String moduleId) throws IOException {
        // Only 64 lowercase hex characters are accepted, so the id cannot hold separators or dots
        // when used as a filename.
        if (moduleId == null || !moduleId.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid Bible module ID");
        }
        return new File(directory("modules"), moduleId + ".sqlite3");
    }

    /** A deterministic, per-deletion tombstone beside the retired module. */
    public File deletionFile(String moduleId, String deletionId) throws IOException {
        File module = file(moduleId);
        // The leading dot and the deletion UUID let two deletions of the same module get different
        // tombstone names inside the modules directory.
        return new File(module.getParentFile(), "." + moduleId + "." + safeUuid(deletionId) + ".deleting");
    }

    public File stagingDirectory(String sessionId) throws IOException {
        return directory("staging/" + safeUuid(sessionId));
    }

    public File quarantineDirectory(String sessionId) throws IOException {
        return directory("quarantine/" + safeUuid(sessionId));
    }

    public File sessionsDirectory() throws IOException {
        return directory("sessions");
    }

    private File directory(String name) throws IOException {
        File directory = new File(root, name);
        // Comparing canonical paths, with the separator appended, rejects any name that resolves
        // outside the root, and also the root itself.
        if (!directory.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("Unsafe Bible storage path");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create private Bible storage");
        }
        return directory;
    }

    private static String safeUuid(String id) throws IOException {
        try {
            // The id is turned into the lowercase text of the parsed UUID, so an uppercase id and
            // its lowercase form give the same directory.
            return UUID.fromString(id).toString();
        } catch (RuntimeException exception) {
            throw new IOException("Invalid import session ID", exception);
        }
    }
}
