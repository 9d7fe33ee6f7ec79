/*
 * Declares an empty public final class with no fields or methods.
 */
package com.ixvitor.bible.bible.ui;

public final class DailyReadingMessage$$ExternalSyntheticBackport0 {
}
