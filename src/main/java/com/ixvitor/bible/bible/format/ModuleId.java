/*
 * Derives a module variant identifier by hashing the content type name, the abbreviation and the
 * lower-cased content digest with SHA-256, and returns that hash as 64 lowercase hexadecimal
 * characters; equal inputs always yield the same identifier.
 */
package com.ixvitor.bible.bible.format;

import com.ixvitor.bible.bible.model.ModuleType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

/** Computes the stable identity of an exact module variant. */
public final class ModuleId {
    private ModuleId() {
    }

    public static String of(String abbreviation, ModuleType type, String sha256) {
        Objects.requireNonNull(abbreviation, "abbreviation");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(sha256, "sha256");
        // Rejecting newlines keeps the newline-separated hash input unambiguous, so two different
        // abbreviation and type pairs cannot produce the same bytes to hash.
        if (abbreviation.isEmpty() || abbreviation.indexOf('\n') >= 0 || abbreviation.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid abbreviation");
        }
        if (!sha256.matches("(?i)[0-9a-f]{64}")) {
            throw new IllegalArgumentException("sha256 must be a 64-character hexadecimal digest");
        }
        try {
            // Lower-casing the digest first means upper- and lower-case spellings of the same hash
            // map to one identifier.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((type.name() + '\n' + abbreviation + '\n' + sha256.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder(64);
            for (byte b : digest) {
                // Masking turns a signed byte such as -1 into 255, which prints as ff, so every
                // byte gives exactly two characters.
                id.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
