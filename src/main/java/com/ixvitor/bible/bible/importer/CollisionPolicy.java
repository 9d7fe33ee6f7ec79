/*
 * Choice offered when a candidate module would overwrite an existing one.
 */
package com.ixvitor.bible.bible.importer;

/** Decision required before candidate metadata is written over an existing module. */
public enum CollisionPolicy {
    KEEP_BOTH,
    REPLACE_AFTER_VERIFY,
}
