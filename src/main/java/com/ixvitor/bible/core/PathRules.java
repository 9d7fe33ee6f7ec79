/*
 * Static checks that guard paths and shell arguments. A relative-path validator throws on anything
 * that could escape or alias a folder, a quoting helper wraps text as one single-quoted shell
 * word, and a third test spots paths under Android's per-app private data directories. Validation
 * returns its input unchanged, so it can be used inline.
 */
package com.ixvitor.bible.core;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

/** Validation helpers for relative paths, shell quoting and private app directories. */
public final class PathRules {
    private PathRules() {}

    /** Returns the path unchanged if it is a safe relative POSIX path, otherwise throws; absolute
     *  paths, NUL, backslashes and empty, "." or ".." components are rejected. */
    public static String validateRelative(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Path must not be empty");
        if (value.startsWith("/") || value.indexOf('\0') >= 0 || value.indexOf('\\') >= 0)
            throw new IllegalArgumentException("Path must be a safe relative POSIX path");
        // The -1 limit keeps trailing empty parts, so "a/" and "a//b" are rejected along with
        // "./a" and "a/../b".
        for (String part : value.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IllegalArgumentException(
                    "Path contains an invalid component");
        }
        return value;
    }

    /** Produces an argument usable as a single-quoted POSIX shell word. */
    public static String shellQuote(String value) {
        if (value == null) throw new IllegalArgumentException("Text must not be null");
        if (value.indexOf('\0') >= 0) throw new IllegalArgumentException("Shell arguments cannot contain NUL");
        // Replace each interior apostrophe with 'single-quote-close, escaped-quote, single-quote-open'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /** Returns whether an absolute path, once normalized, lies in Android's private app storage:
     *  /data/user/&lt;id&gt;, /data/user_de/&lt;id&gt; or /data/data and anything below them. */
    public static boolean isPrivateAppPath(String path) {
        if (path == null || !path.startsWith("/")) return false;
        try {
            // Normalizing first folds "." and ".." away, so "/data/data/../user/0/x" is judged as
            // "/data/user/0/x" and matches; the regex then requires a numeric user id, as in
            // "/data/user/0" or "/data/user_de/10/a".
            String normalized = Paths.get(path).normalize().toString();
            return normalized.matches("^/data/(user|user_de)/[0-9]+(?:/.*)?$")
                    || normalized.equals("/data/data")
                    || normalized.startsWith("/data/data/");
        } catch (InvalidPathException ignored) {
            return false;
        }
    }
}
