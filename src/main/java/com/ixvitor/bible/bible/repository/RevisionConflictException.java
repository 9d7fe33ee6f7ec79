/*
 * Reports a revision conflict as an IOException, so it passes through the same throws clauses as
 * other storage failures.
 */
package com.ixvitor.bible.bible.repository;

import java.io.IOException;

public class RevisionConflictException extends IOException {
    public RevisionConflictException(String message) {
        super(message);
    }

    public RevisionConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
