/*
 * Reads one row's payload from the items table as text. It first checks the payload's length
 * against a maximum given by the caller, then fetches it in pieces of 65536 characters with
 * substr, so no single query returns the whole value.
 */
package com.ixvitor.bible.bible.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

/** Reads large profile payloads in bounded chunks. */
final class ProfilePayloadReader {
    static String read(SQLiteDatabase database, String id, int maximum)
            throws IOException {
        int length;
        try (Cursor cursor = database.rawQuery(
                "SELECT length(payload) FROM items WHERE id=?", new String[]{id})) {
            if (!cursor.moveToFirst()) throw new IOException("Profile item disappeared");
            length = cursor.getInt(0);
        }
        if (length < 0 || length > maximum) {
            throw new IOException("Profile item exceeds the supported size");
        }
        StringBuilder result = new StringBuilder(Math.min(length, 64 * 1024));
        // substr counts from 1. For a length of 150000 the loop reads offsets 1, 65537 and 131073,
        // so it runs three queries; a length of 0 runs none and returns an empty string.
        for (int offset = 1; offset <= length; offset += 64 * 1024) {
            try (Cursor cursor = database.rawQuery(
                    "SELECT substr(payload,?,65536) FROM items WHERE id=?",
                    new String[]{Integer.toString(offset), id})) {
                if (!cursor.moveToFirst()) throw new IOException("Profile item disappeared");
                result.append(cursor.getString(0));
            }
        }
        return result.toString();
    }

    private ProfilePayloadReader() { }
}
