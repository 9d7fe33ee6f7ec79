/*
 * Streams bytes through a fixed 32 KB buffer. It either feeds them to an MD5 digest rendered as
 * lowercase hex, or writes them to an output while counting them. Neither method closes the
 * streams it is given, so callers keep ownership of both.
 */
package com.ixvitor.bible.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Lowercase hex MD5 hashing and stream copying helpers. */
public final class Hashes {
    private static final int BUFFER_SIZE = 32 * 1024; // 表示每次最多处理32KB数据

    private Hashes() {}

    public static String md5(InputStream input) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError("Every Java runtime must provide MD5", error);
        }
    }

    public static long copy(InputStream input, OutputStream output) throws IOException {
        long total = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        for (int read; (read = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, read);
            // Math.addExact throws ArithmeticException instead of wrapping if the running byte
            // count ever overflows a long.
            total = Math.addExact(total, read);
        }
        return total;
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        for (byte current : value) {
            // Shifting and then masking isolates the high nibble even for negative bytes; byte
            // 0xA5 yields 'a' and then '5'.
            result.append(Character.forDigit((current >>> 4) & 0x0f, 16));
            result.append(Character.forDigit(current & 0x0f, 16));
        }
        return result.toString();
    }
}
