/*
 * Decides whether a candidate's signing certificates may follow the installed app's, comparing raw
 * certificate bytes. If either side has several signers, both must, with equal counts and every
 * installed signer present; otherwise each side has one signer and the installed one must appear
 * in the candidate's certificate history.
 */
package com.ixvitor.bible.update;

import java.security.MessageDigest;

/** Compatibilité des certificats de signature entre l'application installée et un candidat. */
final class SigningCertificatePolicy {
    private SigningCertificatePolicy() {}

    /**
     * Example: installed [A], candidate [B] with lineage [A, B] and both flags false returns true;
     * a null or empty signer array returns false first.
     */
    static boolean compatible(byte[][] installed, boolean installedHasMultipleSigners,
                              byte[][] candidate, byte[][] candidateLineage,
                              boolean candidateHasMultipleSigners) {
        if (installed == null || candidate == null
                || installed.length == 0 || candidate.length == 0) {
            return false;
        }
        if (installedHasMultipleSigners || candidateHasMultipleSigners) {
            return installedHasMultipleSigners && candidateHasMultipleSigners
                    && installed.length == candidate.length
                    && containsAll(candidate, installed);
        }
        return installed.length == 1 && candidate.length == 1
                && candidateLineage != null
                && candidateLineage.length != 0
                && contains(candidateLineage, installed[0]);
    }

    private static boolean containsAll(byte[][] expected, byte[][] actual) {
        for (byte[] certificate : actual) {
            if (!contains(expected, certificate)) return false;
        }
        return true;
    }

    private static boolean contains(byte[][] certificates, byte[] expected) {
        if (expected == null) return false;
        for (byte[] certificate : certificates) {
            // Null entries are skipped, and MessageDigest.isEqual compares the whole arrays rather
            // than stopping at the first differing byte.
            if (certificate != null && MessageDigest.isEqual(expected, certificate)) {
                return true;
            }
        }
        return false;
    }
}
