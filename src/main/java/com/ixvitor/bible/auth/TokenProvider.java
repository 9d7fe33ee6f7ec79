package com.ixvitor.bible.auth;

import java.io.IOException;

/**
 * Supplies OAuth 2.0 access tokens.
 */
public interface TokenProvider {

    /** Return a valid access token. */
    String token() throws IOException;

    /** Forget the current token so the next token() returns a fresh one. */
    default void invalidate() {}
}
