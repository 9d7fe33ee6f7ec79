/*
 * Kinds of module a descriptor can carry, plus an UNKNOWN value.
 */
package com.ixvitor.bible.bible.model;

public enum ModuleType {
    BIBLE,
    COMMENTARY,
    DICTIONARY,
    CROSS_REFERENCES,
    SUBHEADINGS,
    READING_PLAN,
    DEVOTIONS,
    UNKNOWN
}
