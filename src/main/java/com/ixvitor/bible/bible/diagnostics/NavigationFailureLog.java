/*
 * Keeps the last navigation failure report in one UTF-8 text file: a header followed by the stack
 * trace of the failure. write replaces any earlier report, read returns null while no report
 * exists, and clear deletes the file.
 */
package com.ixvitor.bible.bible.diagnostics;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The single failure report that survives until the next start. */
public final class NavigationFailureLog {
    private final File file;

    public NavigationFailureLog(File file) {
        this.file = file;
    }

    public void write(String header, Throwable error) throws IOException {
        StringWriter trace = new StringWriter();
        try (PrintWriter writer = new PrintWriter(trace)) {
            error.printStackTrace(writer);
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        Files.write(file.toPath(), (header + "\n\n" + trace).getBytes(StandardCharsets.UTF_8));
    }

    public String read() throws IOException {
        if (!file.isFile()) return null;
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void clear() throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("Cannot delete " + file);
    }
}
