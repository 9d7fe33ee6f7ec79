/*
 * Verse numbering schemes a reference can use, with UNKNOWN as a separate value.
 */
package com.ixvitor.bible.bible.model;

public enum Numbering {
    STANDARD,
    RUSSIAN,
    UNKNOWN
}
